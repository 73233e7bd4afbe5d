package com.landatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Each job of MainActivity, as Robolectric starts it from the manifest (a phone unless a test says otherwise). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] OS_PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebChromeClient chrome;

    @Before
    public void setUpWebViewPackage() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    private static void holdOsPermissions(boolean held) {
        if (held) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(OS_PERMISSIONS);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(OS_PERMISSIONS);
        }
    }

    /** The page navigates and reports progress, as the WebView does. */
    private void openPage(String url) {
        webView.loadUrl(url);
        chrome.onProgressChanged(webView, 100);
    }

    @Test
    public void launcherStartsTheBridgeOnTheStartPage() {
        start();
        assertEquals("https://learn.app.example/", shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.supportMultipleWindows());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    /** Cutout 80 px at the top, bars of 60 and 40 px, rounded corners of radius 100 px (30 px safe). */
    private void dispatchInsets(int keyboard) {
        WindowInsets.Builder insets = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(0, 80, 0, 0))
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 60, 0, 40))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard));
        for (int position = RoundedCorner.POSITION_TOP_LEFT; position <= RoundedCorner.POSITION_BOTTOM_LEFT; position++) {
            insets.setRoundedCorner(position, new RoundedCorner(position, 100, 100, 100));
        }
        webView.dispatchApplyWindowInsets(insets.build());
    }

    private void assertMargins(int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(
            Arrays.asList(left, top, right, bottom),
            Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin)
        );
    }

    private String pushedToPage() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void phoneSafeAreaFencesTheClassroomAndTellsThePage() throws Exception {
        holdOsPermissions(true);
        start();
        View bezel = (View) webView.getParent();
        int width = bezel.getWidth();
        Drawable original = bezel.getBackground();
        String script = new String(
            activity.getResources().openRawResource(R.raw.fizz_safe_area).readAllBytes(),
            StandardCharsets.UTF_8
        );

        dispatchInsets(0);
        assertMargins(0, 0, 0, 0);
        assertEquals(
            script + "\n;window.__fizzSafeArea&&window.__fizzSafeArea.update({\"enabled\":true,\"viewWidthPx\":" + width +
                ",\"top\":80,\"right\":30,\"bottom\":40,\"left\":30,\"hardLeft\":0,\"hardRight\":0});",
            pushedToPage()
        );

        openPage("https://learn.app.example/agora_classroom/1");
        assertMargins(30, 80, 30, 40);
        assertEquals(Color.BLACK, ((ColorDrawable) bezel.getBackground()).getColor());
        assertTrue(pushedToPage().endsWith(
            "update({\"enabled\":true,\"viewWidthPx\":" + (width - 60) +
                ",\"top\":0,\"right\":0,\"bottom\":0,\"left\":0,\"hardLeft\":0,\"hardRight\":0});"
        ));

        dispatchInsets(300);
        assertMargins(30, 80, 30, 300);

        openPage("https://learn.app.example/lessons");
        assertMargins(0, 0, 0, 300);
        assertSame(original, bezel.getBackground());
    }
}
