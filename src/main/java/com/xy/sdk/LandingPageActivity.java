/*
 * Shows a landing page in a WebView that is built in code, using static settings that must be set
 * before launch plus the intent's data URI and its "data" JSON extra. The WebViewClient keeps
 * http, https and javascript: links in the WebView and hands every other scheme to the system. The
 * chrome client handles window closing and custom fullscreen views. When animation is enabled,
 * shouldOverrideUrlLoading and onBackPressed decide whether the navigation overlay should show,
 * onPageStarted attaches it and onPageFinished dismisses it once per load. The options menu offers
 * back, forward, refresh and close, and back and forward are re-enabled from the WebView history
 * after each page finish.
 */
package com.xy.sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class LandingPageActivity extends Activity {

    private WebView webView;
    /**
     * Its shown flag is set by link handling and back presses, then read by the page start and
     * finish callbacks to decide whether to attach or dismiss it.
     */
    private final SnapshotOverlay navigationTracker = new SnapshotOverlay();
    /**
     * Holds the last URL routed through shouldOverrideUrlLoading while animation is on; a repeat
     * request for the same URL turns the overlay off instead of on.
     */
    private String lastUrl = null;
    /**
     * Reset on each page start and flipped by the first finish after it, so the overlay is
     * dismissed once per load even if the finish callback repeats.
     */
    private AtomicBoolean pageFinished = new AtomicBoolean(false);

    /**
     * These static settings are shared by every instance and read in onCreate, so they only affect
     * instances created after they are set. UNSPECIFIED leaves rotation to the system and turns
     * off the check in onConfigurationChanged.
     */
    private static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private static boolean animationEnabled = false;
    /**
     * Full screen is on by default; together with displayActionBarEnabled it chooses which system
     * UI flags onCreate applies.
     */
    private static boolean fullScreenEnabled = true;
    private static boolean displayActionBarEnabled = false;

    public static boolean isAnimationEnabled() {
        return animationEnabled;
    }

    public static void setAnimationEnabled(boolean animationEnabled) {
        LandingPageActivity.animationEnabled = animationEnabled;
    }

    public static boolean isFullScreenEnabled() {
        return fullScreenEnabled;
    }

    public static void setFullScreenEnabled(boolean fullScreenEnabled) {
        LandingPageActivity.fullScreenEnabled = fullScreenEnabled;
    }

    public static boolean isDisplayActionBarEnabled() {
        return displayActionBarEnabled;
    }

    public static void setDisplayActionBarEnabled(boolean displayActionBarEnabled) {
        LandingPageActivity.displayActionBarEnabled = displayActionBarEnabled;
    }

    public static int getOrientation() {
        return orientation;
    }

    public static void setOrientation(int orientation) {
        LandingPageActivity.orientation = orientation;
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops loading any page with a certificate error instead of proceeding.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Cleared so that this load's finish callback is allowed to dismiss the overlay.
            pageFinished.set(false);
            if (animationEnabled && webView != null && navigationTracker.isShown()) {
                navigationTracker.attach(webView, LandingPageActivity.this);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Causes onPrepareOptionsMenu to run again, so back and forward reflect the history
            // the page just changed.
            LandingPageActivity.this.invalidateOptionsMenu();
            // compareAndSet succeeds only on the first finish after a start; later finish
            // callbacks for the same load do nothing.
            if (pageFinished.compareAndSet(false, true)) {
                if (animationEnabled && webView != null && navigationTracker.isShown()) {
                    navigationTracker.dismiss(webView, LandingPageActivity.this);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (animationEnabled) {
                // Example: a request for page A shows the overlay and remembers A; a second
                // request for A hides it.
                if (!url.equals(lastUrl)) {
                    navigationTracker.setShown(true);
                    lastUrl = url;
                }
                else {
                    navigationTracker.setShown(false);
                }
            }

            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")
                    && !url.toLowerCase().startsWith("javascript:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    startActivity(intent);

                    // When the WebView reports no hit-test result, the activity closes after the
                    // handoff.
                    if (webView.getHitTestResult() == null) {
                        finish();
                    }
                }
                catch (ActivityNotFoundException e) {
                    SdkLogger.warn("LandingPageActivity.shouldOverrideUrlLoading", e);
                }
                // Returning true keeps the WebView from loading the URL, even when no activity
                // could handle it and the failure was only logged.
                return true;
            }
            else {
                // The default returns false, so the WebView loads the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    };

    private FullscreenHelper fullscreenHelper;

    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onCloseWindow(WebView window) {
            // A page that calls window.close() ends the activity.
            finish();
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // The helper is created in onCreate before this client is set, so it exists when a
            // video asks for fullscreen.
            fullscreenHelper.showCustomView(view, callback);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            fullscreenHelper.hideCustomView();
            super.onHideCustomView();
        }
    };

    private AdResponse landingData;
    private DownloadListener downloadListener = new DownloadListener() {
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            // landingData is null here if the "data" extra failed to parse.
            DownloadHandler.startDownload(Uri.parse(url), landingData);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Applies the static orientation before the content is built; any failure is ignored
            // and the page still opens.
            setRequestedOrientation(orientation);
        }
        catch (Exception e) {

        }

        // Window features must be requested before content is added; overlay mode lets the WebView
        // extend beneath the translucent action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        View view = getWindow().getDecorView();
        if (fullScreenEnabled) {
            // With the action bar shown, immersive sticky mode also hides the navigation bar;
            // otherwise only the status bar is hidden.
            view.setSystemUiVisibility(displayActionBarEnabled
                    ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);

            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // Transparent bar colours need API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }

        ViewGroup content = findViewById(android.R.id.content);

        Intent intent = getIntent();
        try {
            // The "data" extra carries the ad response as JSON; on a parse error landingData stays
            // null and the page still loads.
            landingData = new AdResponse(intent.getStringExtra("data"));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        Uri data = intent.getData();

        webView = new WebView(this);
        // The WebView fills the activity's content frame; no layout resource is used.
        content.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Created before the clients are attached because the chrome client calls it.
        fullscreenHelper = new FullscreenHelper(webView);

        WebViewHelper.configureView(webView);
        WebViewHelper.configureSettings(webView.getSettings());

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(downloadListener);
        // WebView timers are process-wide, so this also undoes a timer pause left by another
        // WebView.
        webView.resumeTimers();
        // The intent's data URI is the landing page address.
        webView.loadUrl(data.toString());

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            // Sets a translucent black background (alpha c0); title, home, logo and custom views
            // are all turned off, so the bar only holds menu items.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0000000")));
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);

            if (displayActionBarEnabled) {
                actionBar.show();
            }
            else {
                actionBar.hide();
            }
        }

        KeyboardHelper.attach(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu call and expects the inflated menu to contain
        // these ids.
        menu.findItem(R.id.action_back).setEnabled(webView.canGoBack());
        menu.findItem(R.id.action_forward).setEnabled(webView.canGoForward());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_back) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
        else if (item.getItemId() == R.id.action_forward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }
        else if (item.getItemId() == R.id.action_refresh) {
            webView.reload();
        }
        else if (item.getItemId() == R.id.action_close) {
            finish();
        }
        // Every selection is reported as handled, including ids not listed here.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is none; with
        // animation on, the overlay is marked to show in reverse for that step.
        if (webView.canGoBack()) {
            if (animationEnabled) {
                navigationTracker.setReversed(true);
                navigationTracker.setShown(true);
            }
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroyed and nulled here so that onDestroy skips a second teardown when detach runs
        // first.
        webView.destroy();
        webView = null;
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            WebViewHelper.destroyView(webView);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        WebViewHelper.pauseView(webView);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebViewHelper.resumeView(webView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With a fixed orientation, a configuration that does not match it requests it again.
        // Example: with LANDSCAPE set and portrait reported, LANDSCAPE is requested; with PORTRAIT
        // set and portrait reported, nothing happens.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            try {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(orientation);
                }
                else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(orientation);
                }
            }
            catch (Exception e) {

            }
        }
    }

}
