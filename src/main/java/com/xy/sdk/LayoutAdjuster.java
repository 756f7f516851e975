/*
 * Sizes the web view after a page has finished loading. A NaN aspect ratio gives a full-width,
 * wrap-height web view. Otherwise a viewport script may be injected, and wrap-content dimensions
 * of the View are copied. The first run after each showAd marks contentReady, notifies rendered
 * and, with autoImpression, schedules the impression one second later.
 */
package com.xy.sdk;

import android.view.ViewGroup;

class LayoutAdjuster implements Runnable {
    final AdWebViewClient adClient;

    LayoutAdjuster(AdWebViewClient adClient) {
        this.adClient = adClient;
    }

    @Override
    public void run() {
        if (adClient.adView.webView == null) return;
        ViewGroup.LayoutParams webViewParams = adClient.adView.webView.getLayoutParams();
        if (Float.isNaN(adClient.adView.size.getAspectRatio())) {
            webViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            webViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            if (!adClient.adView.adResponse.hasViewport()) {
                // Only for ads without their own viewport. The body height is 100/aspectRatio vw,
                // so a ratio of 2.0 gives 50vw, a body half as tall as the page is wide.
                String script = "javascript: (function() {" +
                        "    var meta = document.createElement('meta');" +
                        "    meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0," +
                        "minimum-scale=1.0, user-scalable=0';\n" +
                        "    meta.name = 'viewport';" +
                        "    document.getElementsByTagName('head')[0].appendChild(meta);" +
                        "    document.body.style.height = '" + (100f / adClient.adView.size.getAspectRatio()) + "vw';" +
                        "    document.body.style.position = 'relative';" +
                        "    document.body.style.margin = 0;" +
                        "    document.body.style.padding = 0;" +
                        "    document.body.style.overflow = 'hidden';" +
                        "})();";
                adClient.adView.webView.loadUrl(script);
            }
            // Dimensions that are not wrap-content keep the values applyLayoutParams set earlier.
            if (adClient.adView.getLayoutParams().width ==
                    ViewGroup.LayoutParams.WRAP_CONTENT) {
                webViewParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            if (adClient.adView.getLayoutParams().height ==
                    ViewGroup.LayoutParams.WRAP_CONTENT) {
                webViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        adClient.adView.webView.setLayoutParams(webViewParams);
        // showAd clears contentReady, so rendered is notified once per show even if this runs
        // again.
        if (!adClient.adView.contentReady.compareAndSet(false, true)) return;
        adClient.adView.dispatcher.notifyRendered();
        if (adClient.adView.autoImpression) {
            adClient.adView.handler.postDelayed(new ImpressionRunnable(this), 1000);
        }
    }
}
