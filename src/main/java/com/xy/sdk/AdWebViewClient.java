/*
 * Runs the ad web view's page lifecycle for the owning View and shares its flags (pageFinished,
 * contentReady, clicked). A page start clears pageFinished and may attach the load animation. The
 * first finish of that load injects the ad script and posts a LayoutAdjuster. Main-frame load
 * errors go to the dispatcher. A link load that follows a touch-up on a fully rendered ad becomes
 * a click report, and the web view does not navigate itself.
 */
package com.xy.sdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

class AdWebViewClient extends WebViewClient {
    final View adView;

    AdWebViewClient(View adView) {
        this.adView = adView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Cleared on each start so the next onPageFinished passes its compareAndSet.
        adView.pageFinished.set(false);
        if (adView.webView == null) return;
        if (adView.animationEnabled) {
            adView.pageAnimator.attach(adView.webView, adView.getContext());
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A second finish for the same load, with no new start in between, stops here, so the
        // script is injected and the layout posted once per load.
        if (!adView.pageFinished.compareAndSet(false, true)) return;
        // The web view is null once the View has been destroyed and detached.
        if (adView.webView == null) return;
        if (adView.animationEnabled) {
            adView.pageAnimator.dismiss(adView.webView, adView.getContext());
        }
        WebViewHelper.injectScript(adView.webView, adView.adResponse);
        // Posted to the handler so the layout work runs after this callback has returned.
        adView.handler.post(new LayoutAdjuster(this));
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onReceivedError(WebView view,
                                WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Raised for any failing resource: only the main page's failure is reported.
        if (!request.isForMainFrame()) return;
        // Only main-frame failures reach this point and are reported, with the error code and
        // description.
        adView.dispatcher.notifyImpressionReceivedError(
                error.getErrorCode(), error.getDescription().toString());
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedHttpError(
            WebView view, WebResourceRequest request, WebResourceResponse response) {
        super.onReceivedHttpError(view, request, response);
        // Same main-frame filter as above, here with the HTTP status code and reason phrase, such
        // as 404 and its phrase.
        if (!request.isForMainFrame()) return;
        adView.dispatcher.notifyImpressionReceivedError(
                response.getStatusCode(), response.getReasonPhrase());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // On M and later, errors arrive through the WebResourceRequest overload, which reports
        // them, so returning here keeps an error from being notified twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
        adView.dispatcher.notifyImpressionReceivedError(errorCode, description);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // do not load pages whose certificate can't be verified
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // leave javascript urls to the default handling
        if (url.toLowerCase().startsWith("javascript:")) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        // handle only real clicks
        if (adView.adResponse != null && adView.clicked.get()) {
            // click is valid only if the page finished loading
            if ((adView.pageFinished.get() && adView.contentReady.get())) {
                // Stays -1 until an impression has been reported, because ShowRunnable resets
                // impressionTime to 0. For example, a click 2500 ms after the impression gives
                // "2500".
                long interval = -1;
                if (adView.impressionTime > 0) {
                    interval = System.currentTimeMillis() - adView.impressionTime;
                }
                // The same brace-wrapped keys and values go to both openUrl and recordClick.
                HashMap<String, String> params = new HashMap<>();
                params.put("{xy_sdk_width}", Integer.toString(adView.webView.getWidth()));
                params.put("{xy_sdk_height}", Integer.toString(adView.webView.getHeight()));
                params.put("{xy_sdk_click_down_x}", Integer.toString(adView.clickDownX));
                params.put("{xy_sdk_click_down_y}", Integer.toString(adView.clickDownY));
                params.put("{xy_sdk_click_up_x}", Integer.toString(adView.clickUpX));
                params.put("{xy_sdk_click_up_y}", Integer.toString(adView.clickUpY));
                params.put("{xy_sdk_reporting_interval}", Long.toString(interval));
                // If openUrl refuses the action, the click is neither recorded nor notified, but
                // true is still returned so the web view does not load the url.
                if (!adView.openUrl(url, params)) return true;
                adView.adResponse.recordClick(params);
                adView.dispatcher.notifyClicked();
            }
            // True is returned even when the page or content is not ready: the click is dropped
            // and no navigation happens inside the ad.
            return true;
        } else {
            // With no touch-up click or no response, the default handling decides whether the url
            // loads.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
