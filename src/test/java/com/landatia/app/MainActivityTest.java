/*
 * Drives MainActivity through Robolectric and checks what it does with pages: the start page and
 * WebView settings, classroom mode chosen from the page path, routing of window.open() popups, the
 * upload dialog, camera and microphone requests from pages, system bars, and safe-area margins.
 * Each test sets the OS permissions it needs, then calls start(), which fills the shared fields
 * that every other helper reads. Page changes go through openPage(), popups through openPopup() or
 * popupTo(), and OS prompt answers through answerOs(), which must follow a prompt the activity has
 * already started. Two tests run on a tablet configuration and one switches to it midway.
 */
package com.landatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Each job of MainActivity, as Robolectric starts it from the manifest (a phone unless a test says otherwise). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric qualifiers for a large landscape screen: smallest width 800dp, 1280 by 800dp.
     */
    private static final String TABLET = "sw800dp-w1280dp-h800dp";
    /**
     * The order matters: answerOs() sends one result per entry in this order, and the classroom
     * test compares it with the activity's requested permissions.
     */
    private static final String[] OS_PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
    /**
     * Mask for the status and navigation bars, so the assertions ignore any other inset types the
     * controller reports.
     */
    private static final int SYSTEM_BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    /**
     * All four fields stay null until start() runs, so helpers that read them only work after it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebChromeClient chrome;

    /**
     * Registers a current WebView package before every test, so anything that queries the provider
     * package gets a name and version rather than nothing.
     */
    @Before
    public void setUpWebViewPackage() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so OS permissions must
     * already be granted or denied before this call. The WebView and the chrome client the
     * activity installed on it are captured for the helpers.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    /**
     * Grants or denies the camera and microphone together on the application, which is what the
     * activity sees when it checks its permissions.
     */
    private static void holdOsPermissions(boolean held) {
        if (held) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(OS_PERMISSIONS);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(OS_PERMISSIONS);
        }
    }

    /** The page navigates and reports progress, as the WebView does. */
    private void openPage(String url) {
        // Loading only records the URL on the shadow; the progress callback at 100 is what lets
        // the activity react to the new page, and the classroom and safe-area tests depend on it.
        webView.loadUrl(url);
        chrome.onProgressChanged(webView, 100);
    }

    /** Hands a window.open() popup to the given chrome client and returns the popup WebView. */
    private static WebView openPopup(WebChromeClient client, WebView opener) {
        // The transport goes in the message's obj. The client has to put a popup WebView into it
        // and return true, which this helper asserts.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(client.onCreateWindow(opener, false, true, message));
        return transport.getWebView();
    }

    /** A popup whose first navigation is the given URL. */
    @SuppressWarnings("deprecation")
    private WebView popupTo(String url) {
        WebView popup = openPopup(chrome, webView);
        // True means the popup did not load the URL itself, so the activity routed it somewhere
        // else.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, url));
        return popup;
    }

    private Intent nextOutsideIntent() {
        // Each call removes the intent it returns, so a later null means nothing else was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private int requestedVisibleTypes() {
        // Callers AND this with SYSTEM_BARS; 0 means both bars were asked to hide.
        return activity.getWindow().getInsetsController().getRequestedVisibleTypes();
    }

    /**
     * The settings checked are the ones popups, autoplay and page storage need: multiple windows
     * plus automatic window opening let window.open() reach onCreateWindow.
     */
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

    @Test
    public void classroomModeFollowsThePagePath() {
        // Permissions are denied up front so that entering classroom mode has to raise the OS
        // prompt.
        holdOsPermissions(false);
        start();
        // "agora_classroom" appears only in the query here, so nothing changes: no orientation
        // lock and no prompt.
        openPage("https://learn.app.example/lessons?next=agora_classroom");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The path segment matches even though its case differs, so the match ignores case; the
        // phone locks to landscape and asks for both permissions.
        openPage("https://learn.app.example/AGORA_Classroom/42");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request code the activity uses for its OS prompt; the permission test expects the
        // same value.
        assertEquals(2608, asked.requestCode);
        assertEquals(Arrays.asList(OS_PERMISSIONS), Arrays.asList(asked.requestedPermissions));
        // The phone keeps its bars for the pending prompt, even when the window regains focus.
        activity.onWindowFocusChanged(true);
        assertEquals(SYSTEM_BARS, requestedVisibleTypes() & SYSTEM_BARS);
        // The page asks for the camera while the prompt is open: the prompt's answer decides.
        PageRequest camera = askPage("https://learn.app.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertFalse(camera.denied);
        // The granted answer lets the activity grant the camera request it was holding.
        answerOs(true);
        assertEquals(Arrays.asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), Arrays.asList(camera.granted));

        // Leaving the classroom path releases the orientation lock.
        openPage("https://learn.app.example/lessons");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void popupFirstUrlIsRoutedAndThePopupDestroyed() {
        // An about:blank start is ignored: the popup stays alive until a real URL arrives.
        start();
        WebView blank = openPopup(chrome, webView);
        shadowOf(blank).getWebViewClient().onPageStarted(blank, "about:blank", null);
        assertFalse(shadowOf(blank).wasDestroyCalled());

        // A classroom URL from a popup loads in the main WebView and turns on classroom mode
        // there. The popup is destroyed and no dialog opens.
        WebView web = popupTo("https://learn.app.example/agora_classroom/7");
        assertEquals("https://learn.app.example/agora_classroom/7", shadowOf(webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(ShadowDialog.getLatestDialog());

        // A non-web scheme leaves the app as an ACTION_VIEW intent carrying the same URI.
        WebView mail = popupTo("mailto:teacher@app.example");
        Intent outside = nextOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("mailto:teacher@app.example"), outside.getData());
        assertTrue(shadowOf(mail).wasDestroyCalled());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void uploadDialogLoadsReplacesRoutesAndCloses() throws Exception {
        // Upload URLs open a dialog instead of the main WebView. Here the path match ignores case,
        // and a query action also counts as an upload URL.
        start();
        WebView popup = popupTo("https://learn.app.example/TEXTBOOK_LIST_BBB?id=1");
        assertTrue(shadowOf(popup).wasDestroyCalled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog layout holds the title bar at index 0 (title text first, close button second)
        // and the upload WebView at index 1.
        ViewGroup titleBar = (ViewGroup) dialogLayout(dialog).getChildAt(0);
        assertEquals("Select PDF", ((TextView) titleBar.getChildAt(0)).getText().toString());
        WebView upload = uploadWebView(dialog);
        assertEquals("https://learn.app.example/TEXTBOOK_LIST_BBB?id=1", shadowOf(upload).getLastLoadedUrl());
        // The main page stays on the start page while the dialog is open.
        assertEquals("https://learn.app.example/", shadowOf(webView).getLastLoadedUrl());

        // A second upload URL while the dialog is showing reuses that dialog and only reloads its
        // WebView.
        popupTo("https://learn.app.example/x?action=add_presentation_script");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("https://learn.app.example/x?action=add_presentation_script", shadowOf(upload).getLastLoadedUrl());

        // In the dialog, web and about: URLs load in place, other schemes go out.
        WebViewClient client = shadowOf(upload).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(upload, "https://learn.app.example/upload"));
        assertFalse(client.shouldOverrideUrlLoading(upload, "about:blank"));
        assertNull(nextOutsideIntent());
        assertTrue(client.shouldOverrideUrlLoading(upload, "tel:123"));
        assertEquals(Uri.parse("tel:123"), nextOutsideIntent().getData());

        // A child window's first URL loads in the dialog.
        WebView child = openPopup(shadowOf(upload).getWebChromeClient(), upload);
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, "https://learn.app.example/a.pdf"));
        assertEquals("https://learn.app.example/a.pdf", shadowOf(upload).getLastLoadedUrl());
        assertTrue(shadowOf(child).wasDestroyCalled());

        // Clicking the title bar's second child closes the dialog.
        titleBar.getChildAt(1).performClick();
        assertClosed(dialog, upload);

        // The next upload URL builds a new dialog, which the page closes with LandaTiaPopup.close().
        popupTo("https://learn.app.example/textbook_list_bbb");
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, second);
        WebView secondUpload = uploadWebView(second);
        Object popupBridge = shadowOf(secondUpload).getJavascriptInterface("LandaTiaPopup");
        // The method is invoked by reflection with access forced, standing in for the page's
        // JavaScript call through the LandaTiaPopup bridge.
        Method close = popupBridge.getClass().getDeclaredMethod("close");
        close.setAccessible(true);
        close.invoke(popupBridge);
        assertClosed(second, secondUpload);

        // And with window.close().
        popupTo("https://learn.app.example/textbook_list_bbb");
        Dialog third = ShadowDialog.getLatestDialog();
        WebView thirdUpload = uploadWebView(third);
        shadowOf(thirdUpload).getWebChromeClient().onCloseWindow(thirdUpload);
        assertClosed(third, thirdUpload);
    }

    /** The dialog is gone and, once its dismissal has run, so is its WebView. */
    private static void assertClosed(Dialog dialog, WebView upload) {
        assertFalse(dialog.isShowing());
        // The WebView is only destroyed after queued main-looper work runs, so the looper has to
        // idle before the destroy check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(upload).wasDestroyCalled());
    }

    private static ViewGroup dialogLayout(Dialog dialog) {
        // The content frame's first child is the dialog's own layout, which the two helpers below
        // index into.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView uploadWebView(Dialog dialog) {
        return (WebView) dialogLayout(dialog).getChildAt(1);
    }

    /** A WebView permission request that records the answer. */
    private static final class PageRequest extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    /**
     * The chrome client may answer right away or keep the request until answerOs() delivers the OS
     * result.
     */
    private PageRequest askPage(String origin, String... resources) {
        PageRequest request = new PageRequest(origin, resources);
        chrome.onPermissionRequest(request);
        return request;
    }

    /** The OS prompt answers, as Android delivers it to the activity. */
    private void answerOs(boolean granted) {
        holdOsPermissions(granted);
        int result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, OS_PERMISSIONS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result, result });
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer);
    }

    @Test
    public void mediaRequestsAreDeniedUnlessAnAllowedHostAsksForCapture() {
        // With the OS permissions already held, any request that gets through is answered at once,
        // with no prompt.
        holdOsPermissions(true);
        start();
        // A host the activity does not allow, a resource other than capture, and a file: origin
        // are each denied.
        assertTrue(askPage("https://xagora.io", PermissionRequest.RESOURCE_VIDEO_CAPTURE).denied);
        assertTrue(askPage("https://learn.app.example", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID).denied);
        assertTrue(askPage("file:///sdcard/a.html", PermissionRequest.RESOURCE_AUDIO_CAPTURE).denied);

        // An allowed host asking for video capture and protected media gets only the video
        // capture, with no OS prompt.
        PageRequest held = askPage(
            "https://edge.sd-rtn.com",
            PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID
        );
        assertFalse(held.denied);
        assertEquals(Arrays.asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), Arrays.asList(held.granted));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void withoutOsPermissionsTheOsAnswerGrantsOrDenies() {
        // Without the OS permissions, a page request raises the prompt and waits for the OS
        // answer.
        holdOsPermissions(false);
        start();
        PageRequest refused = askPage("https://agora.io", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertEquals(2608, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(refused.denied);
        answerOs(false);
        assertTrue(refused.denied);

        // A second request before the answer replaces the first, which is denied, not left waiting.
        PageRequest replaced = askPage("https://www.app.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        PageRequest allowed = askPage(
            "https://www.app.example",
            PermissionRequest.RESOURCE_AUDIO_CAPTURE,
            PermissionRequest.RESOURCE_VIDEO_CAPTURE
        );
        assertNull(allowed.granted);
        assertTrue(replaced.denied);
        answerOs(true);
        assertEquals(
            Arrays.asList(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE),
            Arrays.asList(allowed.granted)
        );
    }

    /**
     * On the tablet the bars stay visible at start, and in classroom mode with the permissions
     * held the window goes edge to edge and hides both bars, which a swipe can bring back for a
     * moment.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletClassroomHidesTheBarsAndFocusHidesThemAgain() {
        holdOsPermissions(true);
        start();
        Window window = activity.getWindow();
        assertTrue(window.decorFitsSystemWindows());
        assertEquals(SYSTEM_BARS, requestedVisibleTypes() & SYSTEM_BARS);

        openPage("https://learn.app.example/agora_classroom/1");
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(0, requestedVisibleTypes() & SYSTEM_BARS);
        assertEquals(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            window.getInsetsController().getSystemBarsBehavior()
        );

        // The bars are shown by hand; regaining focus must hide them again while classroom mode
        // lasts.
        window.getInsetsController().show(SYSTEM_BARS);
        activity.onWindowFocusChanged(true);
        assertEquals(0, requestedVisibleTypes() & SYSTEM_BARS);

        // Leaving the classroom restores window fitting and the bars, and regaining focus no
        // longer hides them.
        openPage("https://learn.app.example/lessons");
        assertTrue(window.decorFitsSystemWindows());
        assertEquals(SYSTEM_BARS, requestedVisibleTypes() & SYSTEM_BARS);
        activity.onWindowFocusChanged(true);
        assertEquals(SYSTEM_BARS, requestedVisibleTypes() & SYSTEM_BARS);
    }

    /** Cutout 80 px at the top, bars of 60 and 40 px, rounded corners of radius 100 px (30 px safe). */
    private void dispatchInsets(int keyboard) {
        WindowInsets.Builder insets = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(0, 80, 0, 0))
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 60, 0, 40))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard));
        // The loop covers all four corners because their position constants run consecutively from
        // top-left to bottom-left.
        for (int position = RoundedCorner.POSITION_TOP_LEFT; position <= RoundedCorner.POSITION_BOTTOM_LEFT; position++) {
            insets.setRoundedCorner(position, new RoundedCorner(position, 100, 100, 100));
        }
        webView.dispatchApplyWindowInsets(insets.build());
    }

    private void assertMargins(int left, int top, int right, int bottom) {
        // The margins are read from the WebView's layout params, which the activity sets to keep
        // the page clear of the insets.
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(
            Arrays.asList(left, top, right, bottom),
            Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin)
        );
    }

    private String pushedToPage() {
        // Returns the last JavaScript the activity evaluated in the page, which is how it reports
        // safe-area values.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void phoneSafeAreaFencesTheClassroomAndTellsThePage() throws Exception {
        holdOsPermissions(true);
        start();
        // The WebView's parent serves as the bezel; its background shows through the margins.
        View bezel = (View) webView.getParent();
        int width = bezel.getWidth();
        Drawable original = bezel.getBackground();
        // The raw safe-area script is sent ahead of every full update, so the expected string
        // starts with it.
        String script = new String(
            activity.getResources().openRawResource(R.raw.fizz_safe_area).readAllBytes(),
            StandardCharsets.UTF_8
        );

        // Outside the classroom the WebView keeps zero margins and the page gets the insets: top
        // 80 because the 80 px cutout exceeds the 60 px bar, bottom 40 from the bar, and 30 on
        // each side from the corners. viewWidthPx is the full bezel width.
        dispatchInsets(0);
        assertMargins(0, 0, 0, 0);
        assertEquals(
            script + "\n;window.__fizzSafeArea&&window.__fizzSafeArea.update({\"enabled\":true,\"viewWidthPx\":" + width +
                ",\"top\":80,\"right\":30,\"bottom\":40,\"left\":30,\"hardLeft\":0,\"hardRight\":0});",
            pushedToPage()
        );

        // In the classroom the margins take up those insets, the bezel turns black behind them,
        // and the page is told zeros with a view width reduced by 30 + 30 = 60.
        openPage("https://learn.app.example/agora_classroom/1");
        assertMargins(30, 80, 30, 40);
        assertEquals(Color.BLACK, ((ColorDrawable) bezel.getBackground()).getColor());
        assertTrue(pushedToPage().endsWith(
            "update({\"enabled\":true,\"viewWidthPx\":" + (width - 60) +
                ",\"top\":0,\"right\":0,\"bottom\":0,\"left\":0,\"hardLeft\":0,\"hardRight\":0});"
        ));

        // A 300 px keyboard replaces the 40 px bottom bar as the bottom margin, since it is
        // larger.
        dispatchInsets(300);
        assertMargins(30, 80, 30, 300);

        // Leaving the classroom drops the safe-area margins but keeps the 300 px keyboard margin,
        // and puts back the same background object.
        openPage("https://learn.app.example/lessons");
        assertMargins(0, 0, 0, 300);
        assertSame(original, bezel.getBackground());
    }

    @Test
    public void switchToTabletUndoesThePhoneChrome() {
        holdOsPermissions(true);
        start();
        View bezel = (View) webView.getParent();
        Drawable original = bezel.getBackground();
        Window window = activity.getWindow();
        // On a phone the window lays out into the cutout and resizes for the keyboard.
        assertEquals(
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
            window.getAttributes().layoutInDisplayCutoutMode
        );
        assertEquals(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            window.getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST
        );
        openPage("https://learn.app.example/agora_classroom/1");
        dispatchInsets(0);
        assertMargins(30, 80, 30, 40);

        // The configuration changes in place; the same activity instance afterward shows the
        // activity handles the change without being recreated.
        RuntimeEnvironment.setQualifiers(TABLET);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertSame(activity, controller.get());
        // The tablet path clears the margins, restores the background, cutout mode and keyboard
        // mode, and tells the page the safe area is disabled, this time without the script prefix.
        assertMargins(0, 0, 0, 0);
        assertSame(original, bezel.getBackground());
        assertEquals(
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
            window.getAttributes().layoutInDisplayCutoutMode
        );
        assertNotEquals(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            window.getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST
        );
        assertEquals("window.__fizzSafeArea&&window.__fizzSafeArea.update({enabled:false});", pushedToPage());
        // The tablet path is immersive in classroom mode with the permissions held.
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(0, requestedVisibleTypes() & SYSTEM_BARS);
    }
}
