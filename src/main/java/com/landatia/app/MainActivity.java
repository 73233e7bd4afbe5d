/*
 * Turns a bridge-hosted WebView into a classroom shell that changes how the screen is laid out
 * depending on the page URL. After load() hands over the bridge's WebView, the activity captures
 * popup windows and routes them in one of three ways: certain upload URLs open in a full-screen
 * dialog with its own WebView, other web URLs load in the main view, and any other scheme goes out
 * as an intent. Each new URL or progress tick re-checks the path. A classroom path locks landscape
 * and switches the system-bar chrome. On phones it also fences the WebView inside cutout,
 * system-bar and rounded-corner insets and posts those insets to a page script. WebView camera and
 * microphone requests are held one at a time until the OS permissions are settled. Most state is
 * shared through isClassroomMode, phoneChromeActive, awaitingRuntimePermission and the two inset
 * rects.
 */
package com.landatia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "ClassroomShell";
    /**
     * Matched in onRequestPermissionsResult, so permission results for other request codes are
     * left to the superclass alone.
     */
    private static final int CLASSROOM_PERMISSION_REQUEST_CODE = 2608;
    // Whether the WebView is fenced into the safe band on phones in classroom mode.
    private static final boolean PHONE_CLASSROOM_NATIVE_SAFE_FRAME = true;
    // Share of a rounded corner's radius to inset so the 45-degree point of the arc stays visible.
    private static final double ROUNDED_CORNER_SAFE_FACTOR = (1 - Math.sqrt(0.5));
    /**
     * Per-side maximum of the hard insets and the rounded-corner insets, in window pixels; written
     * by onPhoneWindowInsets and read when framing the WebView and when posting to the page.
     */
    private final Rect phoneSafeInsets = new Rect();
    /**
     * Per-side maximum of the display cutout and system bars only, with rounded corners excluded;
     * its left and right values reach the page as hardLeft and hardRight.
     */
    private final Rect phoneHardInsets = new Rect();
    /**
     * Changed only by updateClassroomMode; starting at false means the first classroom URL runs
     * enterClassroomMode.
     */
    private boolean isClassroomMode = false;
    /**
     * Cached script text, null until the first read succeeds; a failed read leaves it null, so the
     * next push tries again.
     */
    private String safeAreaScript;

    /**
     * Set together with presentationUploadWebView when the dialog is shown and cleared together on
     * dismiss; a showing dialog with a non-null WebView is reused for the next upload URL.
     */
    private Dialog presentationUploadDialog;
    private WebView presentationUploadWebView;
    /**
     * At most one WebView media request is held here while the OS permission prompt is resolved.
     */
    private PermissionRequest pendingClassroomPermissionRequest;
    // 是否有待处理系统运行的权限请求.
    private boolean awaitingRuntimePermission;

    @Override
    protected void load() {
        // super.load() creates the bridge and its WebView, and each step below calls
        // bridge.getWebView(), so they must run after it. exitClassroomMode then sets the starting
        // chrome, which on phones already turns on the phone path.
        super.load();
        configureNewWindowNavigation();
        installSafeAreaHooks();
        exitClassroomMode();
    }

    /**
     * The replacement chrome client extends the bridge's own client, and each override calls super
     * or adds handling, so the bridge keeps its default WebView behaviour.
     */
    private void configureNewWindowNavigation() {
        WebView webView = bridge.getWebView();
        configureWebViewForClassroom(webView);
        // Without multiple-window support, window.open and target=_blank links would load in place
        // and never reach onCreateWindow.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress callbacks fire many times per load; updateClassroomMode does nothing
                // while the mode is unchanged, and the repeated push gives a newly loaded document
                // the safe-area script.
                updateClassroomMode(view.getUrl());
                pushSafeAreaToPage();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The handler changes the window chrome and activity fields, so it is posted to
                // the UI thread.
                runOnUiThread(() -> handleClassroomPermissionRequest(request));
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // This popup view is never added to a layout; it only catches the first real URL
                // the popup tries to load, then routePopupUrl destroys it.
                WebView popupWebView = new WebView(view.getContext());
                popupWebView.setWebViewClient(
                    new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest request) {
                            routePopupUrl(webView, popupView, request.getUrl());
                            // Returning true cancels the load inside the popup, because the URL
                            // has been sent elsewhere.
                            return true;
                        }

                        @Override
                        @SuppressWarnings("deprecation")
                        public boolean shouldOverrideUrlLoading(WebView popupView, String url) {
                            routePopupUrl(webView, popupView, Uri.parse(url));
                            return true;
                        }

                        @Override
                        public void onPageStarted(WebView popupView, String url, Bitmap favicon) {
                            // Routing again at page start catches a URL that begins loading in the
                            // popup; blank about: pages are skipped there, so the popup stays
                            // alive until a real URL arrives.
                            routePopupUrl(webView, popupView, Uri.parse(url));
                        }
                    }
                );

                // The new WebView goes back through the transport message, and returning true
                // tells WebView that a window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
    }

    private void configureWebViewForClassroom(WebView webView) {
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted per WebView, so this call covers only the main view;
        // the dialog views make their own call.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    /**
     * Checks run in order: ignorable, upload dialog, classroom mode, then load or intent. For
     * example, an https URL whose path contains agora_classroom switches to classroom mode before
     * the main view loads it, and a mailto: URL is passed to bridge.launchIntent.
     */
    private void routePopupUrl(WebView webView, WebView popupWebView, Uri uri) {
        if (uri == null || isIgnorablePopupUrl(uri)) {
            // Returning without destroying the popup lets it go on to deliver its real URL later.
            return;
        }

        if (isPresentationUploadUrl(uri)) {
            showPresentationUploadDialog(uri);
            // The upload dialog owns its own WebView, so the popup is discarded and the main view
            // keeps its current page.
            popupWebView.destroy();
            return;
        }

        // The mode is updated before loading so the orientation and chrome change as the main view
        // navigates.
        updateClassroomMode(uri);
        if (isWebUrl(uri)) {
            webView.loadUrl(uri.toString());
        } else {
            bridge.launchIntent(uri);
        }
        popupWebView.destroy();
    }

    private boolean isIgnorablePopupUrl(Uri uri) {
        // A URL with no scheme, such as a relative path, counts as ignorable just as about: does.
        String scheme = uri.getScheme();
        return scheme == null || "about".equalsIgnoreCase(scheme);
    }

    private boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        // The scheme test ignores case; any other scheme, including a null one, returns false.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private boolean isPresentationUploadUrl(Uri uri) {
        if (!isWebUrl(uri)) {
            return false;
        }
        // Lowercasing with ROOT makes the marker match ignore case; a marker anywhere in the full
        // URL matches, including in the query string.
        String normalizedUrl = uri.toString().toLowerCase(Locale.ROOT);
        return normalizedUrl.contains("textbook_list_bbb") || normalizedUrl.contains("add_presentation_script");
    }

    private void showPresentationUploadDialog(Uri uri) {
        // Runs on the UI thread because it can be reached from WebView callbacks and it builds
        // views.
        runOnUiThread(() -> {
            // While the dialog is open, a second upload URL reloads the existing dialog WebView
            // instead of stacking a new dialog.
            if (presentationUploadDialog != null && presentationUploadDialog.isShowing() && presentationUploadWebView != null) {
                presentationUploadWebView.loadUrl(uri.toString());
                return;
            }

            // The layout is a white vertical column: a 48dp title bar with the title on the left
            // and a 48dp close button on the right, then the WebView filling the rest.
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);

            FrameLayout titleBar = new FrameLayout(this);
            titleBar.setBackgroundColor(Color.WHITE);

            titleBar.setPadding(dp(16), 0, dp(4), 0);
            layout.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

            TextView title = new TextView(this);
            title.setText("Select PDF");
            title.setTextColor(Color.rgb(31, 41, 55));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            title.setGravity(Gravity.CENTER_VERTICAL);
            titleBar.addView(title, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.CENTER_VERTICAL
            ));

            TextView closeButton = new TextView(this);
            closeButton.setText("X");
            closeButton.setTextColor(Color.rgb(31, 41, 55));
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            closeButton.setGravity(Gravity.CENTER);
            closeButton.setOnClickListener(view -> dialog.dismiss());
            titleBar.addView(closeButton, new FrameLayout.LayoutParams(
                dp(48),
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL
            ));

            WebView dialogWebView = new WebView(this);
            configurePresentationUploadWebView(dialogWebView, dialog);
            // Zero height with weight 1 gives the WebView all the height left below the title bar.
            layout.addView(dialogWebView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
            ));

            dialog.setContentView(layout);
            // Every dismissal path ends here, including the close button, the page's
            // window.close() and the JS bridge close(); clearing both fields makes the next upload
            // URL build a fresh dialog.
            dialog.setOnDismissListener(
                dialogInterface -> {
                    if (presentationUploadWebView != null) {
                        presentationUploadWebView.destroy();
                    }
                    presentationUploadWebView = null;
                    presentationUploadDialog = null;
                }
            );
            // The fields are set before show() so a concurrent route can see the open dialog and
            // reuse it.
            presentationUploadDialog = dialog;
            presentationUploadWebView = dialogWebView;
            dialog.show();
            // The window gets a white background and is stretched to full screen, replacing the
            // default dialog size.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Loading happens last, after the WebView is configured and placed in the layout.
            dialogWebView.loadUrl(uri.toString());
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configurePresentationUploadWebView(WebView dialogWebView, Dialog dialog) {
        dialogWebView.getSettings().setJavaScriptEnabled(true);
        dialogWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        dialogWebView.getSettings().setSupportMultipleWindows(true);
        dialogWebView.getSettings().setDomStorageEnabled(true);
        dialogWebView.getSettings().setDatabaseEnabled(true);
        dialogWebView.getSettings().setUseWideViewPort(true);
        dialogWebView.getSettings().setLoadWithOverviewMode(true);
        dialogWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Page script can call LandaTiaPopup.close() to dismiss this dialog.
        dialogWebView.addJavascriptInterface(new PresentationUploadBridge(dialog), "LandaTiaPopup");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(dialogWebView, true);

        dialogWebView.setWebViewClient(
            new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // The result decides the load: false lets the dialog view load the URL itself,
                    // and true means it was handled as an intent.
                    return handlePresentationUploadNavigation(view, request.getUrl(), dialog);
                }

                @Override
                @SuppressWarnings("deprecation")
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handlePresentationUploadNavigation(view, Uri.parse(url), dialog);
                }
            }
        );
        dialogWebView.setWebChromeClient(
            new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView view) {
                    dialog.dismiss();
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    WebView childWebView = new WebView(view.getContext());
                    configurePresentationUploadWebView(childWebView, dialog);
                    childWebView.setWebViewClient(
                        new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView ignoredView, WebResourceRequest request) {
                                // view is the dialog WebView that opened the popup, so the popup's
                                // target replaces the dialog's current page.
                                view.loadUrl(request.getUrl().toString());
                                childWebView.destroy();
                                return true;
                            }

                            @Override
                            @SuppressWarnings("deprecation")
                            public boolean shouldOverrideUrlLoading(WebView ignoredView, String url) {
                                view.loadUrl(url);
                                childWebView.destroy();
                                return true;
                            }
                        }
                    );
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(childWebView);
                    resultMsg.sendToTarget();
                    return true;
                }
            }
        );
    }

    /**
     * http, https, about: and scheme-less URLs return false and load inside the dialog. Any other
     * scheme, such as tel: or intent:, is launched through the bridge and returns true, which
     * keeps the dialog on its current page.
     */
    private boolean handlePresentationUploadNavigation(WebView view, Uri uri, Dialog dialog) {
        if (uri == null || isIgnorablePopupUrl(uri)) {
            return false;
        }

        if (isWebUrl(uri)) {
            return false;
        }

        bridge.launchIntent(uri);
        return true;
    }

    private int dp(int value) {
        // The result is truncated to whole pixels; at a density of 2.75, dp(48) gives 132 and
        // dp(16) gives 44.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void updateClassroomMode(String url) {
        // A null URL, for example in a progress tick before a URL is known, leaves the current
        // mode alone instead of exiting it.
        if (url == null) return;
        updateClassroomMode(Uri.parse(url));
    }

    private void updateClassroomMode(Uri uri) {
        // A null Uri counts as non-classroom here. The early return below means enter and exit
        // each run once per transition.
        boolean shouldBeClassroom = isClassroomUrl(uri);
        if (shouldBeClassroom == isClassroomMode) return;
        isClassroomMode = shouldBeClassroom;
        if (shouldBeClassroom) {
            enterClassroomMode();
            return;
        }
        exitClassroomMode();
    }

    private boolean isClassroomUrl(Uri uri) {
        if (uri == null) return false;
        String path = uri.getPath();
        if (path == null) return false;
        // Only the path is checked, ignoring case: /Room/Agora_Classroom/1 matches, but the same
        // word only in the query string does not.
        return path.toLowerCase(Locale.US).contains("agora_classroom");
    }

    /**
     * Whether the origin is an app or Agora host allowed to request camera / microphone.
     */
    private boolean isAllowedMediaOrigin(Uri origin) {
        // Only the host is compared; scheme and port are not checked. The leading dot in each
        // suffix test means a name that only ends in the same letters, without being a subdomain,
        // does not match.
        if (origin == null) return false;
        String host = origin.getHost();
        if (host == null || host.isEmpty()) {
            return false;
        }
        String normalizedHost = host.toLowerCase(Locale.US);
        return (
            normalizedHost.equals("learn.app.example") ||
            normalizedHost.equals("www.app.example") ||
            normalizedHost.endsWith(".app.example") ||
            normalizedHost.equals("agora.io") ||
            normalizedHost.endsWith(".agora.io") ||
            normalizedHost.equals("sd-rtn.com") ||
            normalizedHost.endsWith(".sd-rtn.com")
        );
    }

    private boolean isPhoneFormFactor() {
        // The smallest width does not change when the device rotates, so turning the device never
        // switches paths; a resize or display-size change that crosses 600dp does.
        return getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    private void enterClassroomMode() {
        // Phone/Pad 使用横屏。
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Without OS camera and microphone permissions, the non-immersive chrome stays on until
        // onRequestPermissionsResult applies the immersive chrome after a grant.
        if (!hasClassroomRuntimePermissions()) {
            applyWindowChrome(false);
            requestClassroomRuntimePermissions();
            return;
        }
        applyWindowChrome(true);
    }

    private void exitClassroomMode() {
        // Unspecified hands orientation back to the system and manifest defaults.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        applyWindowChrome(false);
    }

    /**
     * Applies the system-bar chrome for the current mode/form factor.
     * Phones take the native safe-area path (see applyPhoneChrome); tablets
     * either draw behind and hide the system bars or fit inside them.
     *
     * @param immersive for the tablet path, whether to draw behind + hide the
     *                  system bars (classroom mode). Ignored on phones.
     */
    private void applyWindowChrome(boolean immersive) {
        if (isPhoneFormFactor()) {
            applyPhoneChrome();
            return;
        }
        // When switching from phones to tablets, the window attributes saved by the phone path are
        // restored before the tablet settings apply.
        leavePhoneChromeIfActive();
        if (immersive) {
            // With decor fitting turned off, content draws behind the system bars, which are then
            // hidden.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            setSystemBarsHidden(true);
        } else {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            setSystemBarsHidden(false);
        }
    }

    /**
     * True from applyPhoneChrome until leavePhoneChromeIfActive; it also gates the page push and
     * the IME margin.
     */
    private boolean phoneChromeActive;
    /**
     * Null until installSafeAreaHooks records the first value, so onConfigurationChanged always
     * acts the first time it runs before that.
     */
    private Boolean lastPhoneFormFactor;
    /**
     * Integer, not int, so null can mean nothing is saved, as opposed to a saved value of 0.
     */
    private Integer originalCutoutMode;
    private Integer originalSoftInputMode;
    /**
     * The keyboard height in pixels from the last phone insets pass, 0 when the keyboard is
     * hidden.
     */
    private int phoneImeBottom;
    /**
     * A separate flag is needed because the saved background can itself be null.
     */
    private boolean webViewParentBackgroundSaved;
    private Drawable originalWebViewParentBackground;

    /**
     * Phone path: let the system draw behind the cutout so insets can be
     * delivered, resize for the IME, and hide the system bars unless a
     * runtime permission prompt is pending.
     */
    private void applyPhoneChrome() {
        // Safe to call repeatedly: originals are saved only when a value is first changed, so
        // later calls never overwrite them with values this method set.
        Window window = getWindow();
        phoneChromeActive = true;
        WindowCompat.setDecorFitsSystemWindows(window, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists from API 30, so API 28 and 29 use
            // SHORT_EDGES.
            int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            WindowManager.LayoutParams attributes = window.getAttributes();
            if (attributes.layoutInDisplayCutoutMode != mode) {
                if (originalCutoutMode == null) {
                    originalCutoutMode = attributes.layoutInDisplayCutoutMode;
                }
                attributes.layoutInDisplayCutoutMode = mode;
                window.setAttributes(attributes);
            }
        }
        if (originalSoftInputMode == null) {
            originalSoftInputMode = window.getAttributes().softInputMode;
            // The state bits are kept and the adjust bits are replaced; for example, STATE_HIDDEN
            // with ADJUST_PAN becomes STATE_HIDDEN with ADJUST_RESIZE. The keyboard height is also
            // applied as a bottom margin in applyPhoneWebViewFrame.
            window.setSoftInputMode(
                (originalSoftInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // A swipe brings the bars back only briefly, and onWindowFocusChanged hides them again.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // The bars stay visible while an OS permission prompt is pending.
        if (awaitingRuntimePermission) {
            controller.show(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
        applyPhoneWebViewFrame();
    }

    /** Undoes applyPhoneChrome when leaving the phone path. */
    private void leavePhoneChromeIfActive() {
        // The early return means the originals are never restored twice.
        if (!phoneChromeActive) return;
        phoneChromeActive = false;
        if (originalCutoutMode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = originalCutoutMode;
            getWindow().setAttributes(attributes);
        }
        originalCutoutMode = null;
        if (originalSoftInputMode != null) {
            // Set on the attributes: setSoftInputMode(0) would leave the current mode in place.
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.softInputMode = originalSoftInputMode;
            getWindow().setAttributes(attributes);
            originalSoftInputMode = null;
        }
        // phoneChromeActive is false by now, so the frame goes back to zero margins and the black
        // bezel is removed. The push inside it returns early, which is why the page is told to
        // disable below.
        applyPhoneWebViewFrame();
        WebView webView = bridge.getWebView();
        if (webView != null) {
            // The guard expression makes the call do nothing when the safe-area script was never
            // injected into the current page.
            webView.evaluateJavascript("window.__fizzSafeArea&&window.__fizzSafeArea.update({enabled:false});", null);
        }
    }

    private void setSystemBarsHidden(boolean hide) {
        // API 30 and up use the platform insets controller. Older versions use the deprecated
        // visibility flags, where showing means clearing everything but LAYOUT_STABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            // With no controller available, the bars are left as they are.
            if (controller == null) return;
            if (hide) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
            return;
        }

        @SuppressWarnings("deprecation")
        View decorView = getWindow().getDecorView();
        if (hide) {
            @SuppressWarnings("deprecation")
            int visibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(visibility);
        } else {
            @SuppressWarnings("deprecation")
            int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(visibility);
        }
    }

    /** Tracks window insets and WebView size changes to keep the phone safe area current. */
    private void installSafeAreaHooks() {
        WebView webView = bridge.getWebView();
        // This baseline lets onConfigurationChanged tell whether a change crossed the phone and
        // tablet boundary.
        lastPhoneFormFactor = isPhoneFormFactor();
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> {
            onPhoneWindowInsets(insets);
            // The insets are passed on unchanged so the WebView's default insets handling still
            // runs after they are recorded.
            return ViewCompat.onApplyWindowInsets(view, insets);
        });
        // Re-push the safe area whenever the WebView size changes (rotation included).
        webView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only width or height changes count; for example, 1080×2340 becoming 2340×1080
            // triggers a push, while a move that keeps the same size does not.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                pushSafeAreaToPage();
            }
        });
    }

    /** Records cutout/system-bar, rounded-corner and IME insets; phones only. */
    private void onPhoneWindowInsets(WindowInsetsCompat insets) {
        // On tablets the rects keep their last phone values, which are used only while the phone
        // path is active.
        if (!isPhoneFormFactor()) return;
        Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        Insets hardBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // For example, in landscape with a 120px cutout on the left and a 126px navigation bar on
        // the right, the hard insets become left 120 and right 126, plus whatever the top and
        // bottom values are.
        phoneHardInsets.set(
            Math.max(cutout.left, hardBars.left),
            Math.max(cutout.top, hardBars.top),
            Math.max(cutout.right, hardBars.right),
            Math.max(cutout.bottom, hardBars.bottom)
        );
        // The rounded-corner part stays zero below API 31 or when no platform insets object is
        // available.
        int[] rounded = { 0, 0, 0, 0 };
        WindowInsets windowInsets = insets.toWindowInsets();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && windowInsets != null) {
            rounded = Api31.roundedCornerSafeInsets(windowInsets);
        }
        // For example, a hard left of 120 and a rounded left of 30 keep 120, while a hard left of
        // 0 takes the corner's 30.
        phoneSafeInsets.set(
            Math.max(phoneHardInsets.left, rounded[0]),
            Math.max(phoneHardInsets.top, rounded[1]),
            Math.max(phoneHardInsets.right, rounded[2]),
            Math.max(phoneHardInsets.bottom, rounded[3])
        );
        phoneImeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        applyPhoneWebViewFrame();
    }

    /**
     * Margins apply only when the flag, the phone path and classroom mode are all on. The bottom
     * margin also covers the keyboard whenever the phone path is active: outside classroom with a
     * 900px keyboard the margins are 0,0,0,900, and in classroom with a safe bottom of 63 the
     * bottom stays 900.
     */
    private void applyPhoneWebViewFrame() {
        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView == null) return;
        // Margins can only be set through MarginLayoutParams, so any other layout type skips
        // framing entirely.
        if (!(webView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;

        boolean fence = PHONE_CLASSROOM_NATIVE_SAFE_FRAME && phoneChromeActive && isClassroomMode;
        int left = fence ? phoneSafeInsets.left : 0;
        int top = fence ? phoneSafeInsets.top : 0;
        int right = fence ? phoneSafeInsets.right : 0;
        int bottom = Math.max(fence ? phoneSafeInsets.bottom : 0, phoneChromeActive ? phoneImeBottom : 0);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        // Layout params are reassigned only when a margin differs, so repeated calls with the same
        // insets do not request a new layout.
        if (params.leftMargin != left || params.topMargin != top || params.rightMargin != right || params.bottomMargin != bottom) {
            params.setMargins(left, top, right, bottom);
            webView.setLayoutParams(params);
        }
        setClassroomBezel(webView, fence);
        pushSafeAreaToPage();
    }

    /** Inset regions show the WebView parent; paint it black while the WebView is fenced. */
    private void setClassroomBezel(WebView webView, boolean classroom) {
        // Inset margins leave the parent visible around the WebView; with no View parent there is
        // nothing to paint.
        if (!(webView.getParent() instanceof View)) return;
        View bezelHost = (View) webView.getParent();
        if (classroom) {
            // The first fenced call saves the parent's background, and later fenced calls leave it
            // alone, so the saved value is never replaced by the black one.
            if (!webViewParentBackgroundSaved) {
                originalWebViewParentBackground = bezelHost.getBackground();
                webViewParentBackgroundSaved = true;
                bezelHost.setBackground(new ColorDrawable(Color.BLACK));
            }
        } else if (webViewParentBackgroundSaved) {
            bezelHost.setBackground(originalWebViewParentBackground);
            originalWebViewParentBackground = null;
            webViewParentBackgroundSaved = false;
        }
    }

    /**
     * Injects the safe-area script and publishes the insets, relative to the
     * WebView, to window.__fizzSafeArea.
     */
    private void pushSafeAreaToPage() {
        // Nothing is posted outside the phone path or when the script resource could not be read.
        if (!phoneChromeActive || bridge == null) return;
        WebView webView = bridge.getWebView();
        if (webView == null) return;
        if (!(webView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        if (!(webView.getParent() instanceof View)) return;
        String script = getSafeAreaScript();
        if (script == null) return;

        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        int parentWidth = ((View) webView.getParent()).getWidth();
        // The width is the parent's width minus the horizontal margins, which is the WebView's
        // fenced width; for example 2340 − 120 − 0 = 2220. Before the parent is measured, the
        // WebView's current width is used.
        int safeViewWidth = parentWidth > 0 ? parentWidth - margins.leftMargin - margins.rightMargin : webView.getWidth();
        // Shift to WebView-local coordinates (the parent extends into the safe
        // band), then clamp at zero.
        String json = String.format(
            java.util.Locale.US,
            "{\"enabled\":true,\"viewWidthPx\":%d,\"top\":%d,\"right\":%d,\"bottom\":%d,\"left\":%d," +
                "\"hardLeft\":%d,\"hardRight\":%d}",
            Math.max(0, safeViewWidth),
            Math.max(0, phoneSafeInsets.top - margins.topMargin),
            Math.max(0, phoneSafeInsets.right - margins.rightMargin),
            Math.max(0, phoneSafeInsets.bottom - margins.bottomMargin),
            Math.max(0, phoneSafeInsets.left - margins.leftMargin),
            Math.max(0, phoneHardInsets.left - margins.leftMargin),
            Math.max(0, phoneHardInsets.right - margins.rightMargin)
        );
        // The whole script is evaluated before each update, so a freshly loaded page also gets it.
        webView.evaluateJavascript(
            script + "\n;window.__fizzSafeArea&&window.__fizzSafeArea.update(" + json + ");",
            null
        );
    }

    private String getSafeAreaScript() {
        if (safeAreaScript != null) return safeAreaScript;
        // A missing resource throws Resources.NotFoundException, a RuntimeException, which is
        // caught below along with read errors.
        try (
            InputStream in = getResources().openRawResource(com.landatia.app.R.raw.fizz_safe_area);
            ByteArrayOutputStream out = new ByteArrayOutputStream()
        ) {
            // The resource is copied in 4KB chunks and decoded as UTF-8 once the stream ends.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            safeAreaScript = out.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            // On failure the cache stays null and null is returned, so callers skip the push.
            Log.w(TAG, "safe-area script unavailable", e);
        }
        return safeAreaScript;
    }
    /**
     * Entry point for WebView CAMERA / RECORD_AUDIO permission requests.
     */
    private void handleClassroomPermissionRequest(PermissionRequest request) {
        if (request == null) return;
        Uri origin = request.getOrigin();
        String[] resources = request.getResources();
        Log.i(
            TAG,
            "onPermissionRequest origin=" +
            origin +
            " resources=" +
            (resources == null ? "null" : Arrays.toString(resources)) +
            " classroomMode=" +
            isClassroomMode
        );
        // Requests from hosts not on the list, or without audio or video capture, are denied at
        // once.
        if (!shouldAllowMediaPermission(request)) {
            Log.w(TAG, "deny PermissionRequest (origin/resources not allowed)");
            request.deny();
            return;
        }
        // Only one WebView request is held at a time. A later request replaces this field, and the
        // earlier one is denied so that the page's capture call does not wait forever.
        if (pendingClassroomPermissionRequest != null) pendingClassroomPermissionRequest.deny();
        pendingClassroomPermissionRequest = request;
        // If the OS permissions are already granted, the request is answered at once; otherwise it
        // waits in the field for onRequestPermissionsResult.
        if (hasClassroomRuntimePermissions()) {
            grantPendingClassroomPermissionRequest();
            return;
        }
        Log.i(TAG, "requesting OS CAMERA/RECORD_AUDIO before WebView grant");
        // Non-immersive chrome keeps the system bars available while the OS prompt is shown.
        applyWindowChrome(false);
        requestClassroomRuntimePermissions();
    }

    /**
     * Allows audio/video capture requests from allowed origins.
     */
    private boolean shouldAllowMediaPermission(PermissionRequest request) {
        // One matching resource is enough to accept the request; for example VIDEO_CAPTURE with
        // PROTECTED_MEDIA_ID passes here, and only VIDEO_CAPTURE is granted later.
        if (!isAllowedMediaOrigin(request.getOrigin())) return false;
        String[] requested = request.getResources();
        // A null or empty resource list is denied.
        if (requested == null || requested.length == 0) return false;
        for (String resource : requested) {
            if (
                PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ||
                PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
            ) {
                return true;
            }
        }
        return false;
    }

    private boolean hasClassroomRuntimePermissions() {
        // Both permissions are required together, so holding only the camera still leads to a
        // prompt for both.
        return (
            checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        );
    }

    private void requestClassroomRuntimePermissions() {
        // While the OS prompt is open a second request would be answered at once with empty
        // results; the pending WebView request waits for the open prompt's answer instead.
        if (hasClassroomRuntimePermissions() || awaitingRuntimePermission) return;
        awaitingRuntimePermission = true;
        // On phones, re-apply the chrome so the system bars show during the prompt.
        if (isPhoneFormFactor()) {
            applyPhoneChrome();
        }
        // The result arrives in onRequestPermissionsResult under
        // CLASSROOM_PERMISSION_REQUEST_CODE.
        requestPermissions(
            new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
            CLASSROOM_PERMISSION_REQUEST_CODE
        );
    }

    private void grantPendingClassroomPermissionRequest() {
        // A missing pending request, for example one already answered, makes this a no-op.
        final PermissionRequest request = pendingClassroomPermissionRequest;
        if (request == null) return;
        // Grant only the audio/video capture resources; deny if none were requested.
        String[] requested = request.getResources();
        List<String> supported = new ArrayList<>();
        if (requested != null) {
            for (String resource : requested) {
                if (
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ||
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                ) {
                    supported.add(resource);
                }
            }
        }
        if (supported.isEmpty()) {
            pendingClassroomPermissionRequest.deny();
        } else {
            pendingClassroomPermissionRequest.grant(supported.toArray(new String[0]));
        }
        // The field is cleared after answering so the same request is never answered twice.
        pendingClassroomPermissionRequest = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != CLASSROOM_PERMISSION_REQUEST_CODE) return;
        // Cleared before the chrome is reapplied, so applyPhoneChrome hides the bars again instead
        // of keeping them shown for the prompt.
        awaitingRuntimePermission = false;

        // The decision rests on the actual permission state, not the result arrays, so a cancelled
        // prompt with empty results or a camera-only grant both take the deny branch.
        if (hasClassroomRuntimePermissions()) {
            grantPendingClassroomPermissionRequest();
            if (isClassroomMode) {
                // The immersive chrome is applied only in classroom mode, matching
                // enterClassroomMode after a successful prompt.
                applyWindowChrome(true);
            }
        } else if (pendingClassroomPermissionRequest != null) {
            pendingClassroomPermissionRequest.deny();
            pendingClassroomPermissionRequest = null;
        }
        // On phones the chrome is always reapplied so the bars shown for the prompt are hidden
        // again.
        if (isPhoneFormFactor()) {
            applyPhoneChrome();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus usually returns after the permission prompt closes or after the user swipes the
        // system bars in.
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        if (isPhoneFormFactor()) {
            // Hide bars the user may have swiped in, unless a permission
            // prompt is pending.
            if (phoneChromeActive && !awaitingRuntimePermission) {
                WindowCompat
                    .getInsetsController(getWindow(), getWindow().getDecorView())
                    .hide(WindowInsetsCompat.Type.systemBars());
            }
        } else if (isClassroomMode) {
            // On tablets, only classroom mode re-hides the bars; the non-immersive tablet chrome
            // leaves them shown.
            setSystemBarsHidden(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean phone = isPhoneFormFactor();
        // The chrome is reapplied only when the phone or tablet classification flips, such as the
        // smallest width going from 590dp to 620dp; other changes keep the current chrome.
        if (lastPhoneFormFactor != null && lastPhoneFormFactor == phone) return;
        // Re-apply the chrome when switching between the phone and tablet paths.
        lastPhoneFormFactor = phone;
        // Immersive is requested only in classroom mode with the OS permissions already granted,
        // the same rule enterClassroomMode uses.
        applyWindowChrome(isClassroomMode && hasClassroomRuntimePermissions());
    }

    /** Rounded-corner safe insets (API 31+), ordered left, top, right, bottom. */
    @RequiresApi(Build.VERSION_CODES.S)
    private static final class Api31 {
        /**
         * Each side takes the larger of its two corners; for example, left is the maximum of
         * top-left and bottom-left.
         */
        static int[] roundedCornerSafeInsets(WindowInsets windowInsets) {
            int tl = cornerInset(windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT));
            int tr = cornerInset(windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT));
            int bl = cornerInset(windowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT));
            int br = cornerInset(windowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT));
            return new int[] { Math.max(tl, bl), Math.max(tl, tr), Math.max(tr, br), Math.max(bl, br) };
        }

        private static int cornerInset(RoundedCorner corner) {
            // For example, a radius of 120 gives 120 × 0.2929 ≈ 35.1, which rounds up to 36; a
            // null corner, meaning none was reported, gives 0.
            return corner == null ? 0 : (int) Math.ceil(corner.getRadius() * ROUNDED_CORNER_SAFE_FACTOR);
        }
    }

    /**
     * One instance is exposed to each view set up by configurePresentationUploadWebView, including
     * child popups, and all of them close the same dialog.
     */
    private class PresentationUploadBridge {

        private final Dialog dialog;

        PresentationUploadBridge(Dialog dialog) {
            this.dialog = dialog;
        }

        @JavascriptInterface
        public void close() {
            runOnUiThread(() -> {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
        }
    }
}
