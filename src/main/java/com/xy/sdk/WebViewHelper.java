/*
 * Shared helpers for WebViews that render an AdResponse: they configure a view and its settings,
 * tear a view down, pause or resume it, and inject a script into the loaded page. handleAction
 * routes a link click according to the response's action code. It may open the link in the in-app
 * LandingPageActivity, hand it to another app through an ACTION_VIEW intent, start a download, or
 * pass it to the response's native handler. openUri and openInApp fire the event dispatcher's
 * opened and left-application notifications after the intent starts.
 */
package com.xy.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;

final class WebViewHelper {

    static final String jsInterfaceName = StringResolver.resolve("");

    /**
     * Hides scrollbars and fading edges and stops the view acting as a scroll container; the
     * transparent background lets the parent show through.
     */
    static void configureView(WebView webView) {
        webView.setScrollContainer(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollbarFadingEnabled(false);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);

        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalFadingEdgeEnabled(false);

        webView.setDrawingCacheEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Turns on JavaScript, storage and file access, while keeping file URLs from reaching other
     * origins and blocking mixed content; the version checks guard calls that older API levels
     * lack.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static void configureSettings(WebSettings settings) {
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        settings.setSupportMultipleWindows(false);

        settings.setSaveFormData(true);
        settings.setSupportZoom(false);

        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);

        settings.setAllowFileAccess(true);

        settings.setAllowContentAccess(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setDefaultTextEncodingName("utf-8");

        // Both methods exist from API 16; before that the WebView defaults apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets media autoplay without a tap, available from API 17.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Failures here are logged and do not stop the remaining settings.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLogger.error("Helper.init.setLayoutAlgorithm", e);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    /**
     * Stops loading and detaches the clients, listeners and the JavaScript interface named
     * jsInterfaceName, then removes the view from its parent and clears its children; it does not
     * call destroy().
     */
    static void destroyView(WebView webView) {
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.setOnTouchListener(null);
        webView.setDownloadListener(null);
        webView.removeJavascriptInterface(jsInterfaceName);

        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.removeAllViews();
    }

    /**
     * Pauses only this view; JavaScript timers keep running.
     */
    static void pauseView(WebView webView) {
        webView.onPause();
    }

    /**
     * resumeTimers is global and restarts timers for every WebView in the process.
     */
    static void resumeView(WebView webView) {
        webView.onResume();
        webView.resumeTimers();
    }

    /**
     * Prefers the cached script with the response's params added as a query, so a cached x.js with
     * params k=1 becomes x.js?k=1. With caching disabled or nothing cached, the response's own
     * script URL is used.
     */
    static void injectScript(WebView webView, AdResponse response) {
        String scriptUrl = null;
        if (!response.isScriptCacheDisabled()) {
            scriptUrl = AdUtils.getCachedScriptUrl(response.getScriptKey());
            if (scriptUrl != null) {
                scriptUrl = scriptUrl + "?" + response.getScriptParams();
            }
        }
        if (scriptUrl == null) {
            scriptUrl = response.getScriptUrl();
        }

        // Appends a script tag with that src once the document's readyState is complete, waiting
        // on readystatechange while the page is still loading.
        webView.loadUrl("javascript:(function() {" +
                "    var inject = function() {" +
                "        var js = document.createElement('script');" +
                "        js.src='" + scriptUrl + "';" +
                "        document.body.appendChild(js);" +
                "    };" +
                "    if (document.readyState == 'complete') {" +
                "        inject();" +
                "    } else {" +
                "        document.addEventListener('readystatechange', function() {" +
                "            if (document.readyState == 'complete') {" +
                "                inject();" +
                "            }" +
                "        });" +
                "    }" +
                "})();");
    }

    /**
     * Returns true when the click was handled, and false only for an unknown action code. Macros
     * in url are replaced only in the uri used by the intent paths; openInApp and the native
     * action receive url unchanged.
     */
    static boolean handleAction(final Context context,
                                EventDispatcher eventDispatcher,
                                final String unitId,
                                final AdResponse response,
                                String url,
                                boolean allowNativeBrowser,
                                HashMap<String, String> replaceVars) {
        final Uri uri = Uri.parse(AdResponse.replaceMacros(url, replaceVars));
        // cases that break out of the switch open the original url in app
        switch (response.getAction()) {
            // Action 1 opens the link in app.
            case 1:
                break;
            // Action 2 tries an external app and falls back to in-app when no app can handle the
            // link.
            case 2:
                try {
                    openUri(context, eventDispatcher, uri, allowNativeBrowser);
                    return true;
                } catch (ActivityNotFoundException e) {
                    break;
                }
            // Actions 3 and 4 try an external app and only log when none exists; the click counts
            // as handled either way.
            case 3:
            case 4:
                try {
                    openUri(context, eventDispatcher, uri, allowNativeBrowser);
                } catch (ActivityNotFoundException e) {
                    SdkLogger.error("Open Map or Diag", e, new HashMap<String, Object>() {{
                        put("link_in_html", uri.toString());
                        put("deeplink_url", response.getDeeplinkUrl());
                        put("target_url", response.getTargetUrl());
                    }});
                }
                return true;
            // Actions 5 and 8 are consumed with nothing opened.
            case 5:
            case 8:
                return true;
            case 6:
                DownloadHandler.startDownload(uri, response);
                return true;
            // Action 7 tries, in order, the link itself if its scheme is neither http nor https,
            // then the response's deeplink URL, then its target URL, and finally the link again,
            // logging if that also fails.
            case 7:
                SdkLogger.debug("DeepLink", "Open DeepLink", new HashMap<String, Object>() {{
                    put("link_in_html", uri.toString());
                    put("deeplink_url", response.getDeeplinkUrl());
                    put("target_url", response.getTargetUrl());
                }});

                // Web links are not opened at this step, which gives the deeplink and target URL a
                // chance first.
                if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
                    try {
                        openUri(context, eventDispatcher, uri, allowNativeBrowser);
                        return true;
                    } catch (ActivityNotFoundException e) {
                    }
                }

                if (response.getDeeplinkUrl() != null && !response.getDeeplinkUrl().isEmpty()) {
                    try {
                        openUri(context, eventDispatcher, Uri.parse(response.getDeeplinkUrl()), allowNativeBrowser);
                        return true;
                    } catch (ActivityNotFoundException e) {
                    }
                }

                if (response.getTargetUrl() != null && !response.getTargetUrl().isEmpty()) {
                    try {
                        openUri(context, eventDispatcher, Uri.parse(response.getTargetUrl()), allowNativeBrowser);
                        return true;
                    } catch (ActivityNotFoundException e) {
                    }
                }

                try {
                    openUri(context, eventDispatcher, uri, allowNativeBrowser);
                } catch (ActivityNotFoundException e) {
                    SdkLogger.error("DeepLink",e,new HashMap<String, Object>(){{
                        put("link_in_html", uri.toString());
                        put("deeplink_url", response.getDeeplinkUrl());
                        put("target_url", response.getTargetUrl());
                    }});
                }
                return true;
            // Action 9 hands the unreplaced url to the response.
            case 9:
                response.onNativeAction(url);
                return true;
            default:
                SdkLogger.wtf("Invalid Action Value", response.getAction() + "");
                return false;
        }
        openInApp(context, eventDispatcher, unitId, response, url, allowNativeBrowser);
        return true;
    }

    /**
     * A non-Activity context has no task to launch into, so FLAG_ACTIVITY_NEW_TASK is needed for
     * startActivity to succeed.
     */
    static void startIntent(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Non-web schemes go to an external app, and a failure there is only logged. http and https
     * links open in LandingPageActivity with the response's data passed as a string extra. The
     * left-application event fires only on the external path.
     */
    private static void openInApp(Context context, EventDispatcher eventDispatcher,
                                  final String unitId, AdResponse response, String url, boolean allowNativeBrowser) {
        Uri uri = Uri.parse(url);

        // The scheme test is case-insensitive, so an uppercase HTTPS link also opens in app.
        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://") ) {
            try {
                openUri(context, eventDispatcher, uri, allowNativeBrowser);
            } catch (ActivityNotFoundException e) {
                SdkLogger.warn("openInApp", e, new HashMap<String, Object>() {{
                    put("unitId", unitId);
                }});
            }
        } else {
            Intent intent = new Intent(context, LandingPageActivity.class);
            intent.setData(uri);
            intent.putExtra("data", response.getData().toString());
            WebViewHelper.startIntent(context, intent);
            if (allowNativeBrowser) {
                eventDispatcher.notifyOpened();
            }
        }
    }

    /**
     * When no app can view the uri, startIntent throws ActivityNotFoundException before any event
     * fires, so callers that catch it report nothing to the dispatcher.
     */
    private static void openUri(Context context, EventDispatcher eventDispatcher, Uri uri, boolean allowNativeBrowser) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        WebViewHelper.startIntent(context, intent);
        if (allowNativeBrowser) {
            eventDispatcher.notifyOpened();
        }
        eventDispatcher.notifyLeftApplication();
    }
}
