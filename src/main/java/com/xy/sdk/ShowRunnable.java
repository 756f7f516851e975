/*
 * Loads the stored response into the web view. When automatic impression is asked for, it waits
 * until the view is visible, shown and focused, checking every 100 ms.
 */
package com.xy.sdk;

import android.graphics.Rect;

class ShowRunnable implements Runnable {
    final View view;
    final boolean autoImpression;

    ShowRunnable(View view, boolean autoImpression) {
        this.view = view;
        this.autoImpression = autoImpression;
    }

    @Override
    public void run() {
        if (view.webView == null) return;
        Rect bounds = new Rect();
        // wait while the view isn't visible or has no window focus
        if (autoImpression && (!view.getLocalVisibleRect(bounds) ||
                !view.webView.isShown() || !view.hasWindowFocus())) {
            // The retry goes through showAd, which clears contentReady again and posts a fresh
            // ShowRunnable.
            view.handler.postDelayed(new ShowRetryRunnable(this), 100);
            return;
        }
        view.autoImpression = autoImpression;
        // Reset so this show can report its own impression, and click intervals read -1 until it
        // does.
        view.impressionReported.set(false);
        view.impressionTime = 0;
        view.webView.resumeTimers();
        // Url ads load directly. Other ads are built into HTML and loaded with an about:blank
        // base.
        if (view.adResponse.isUrlAd()) {
            view.webView.loadUrl(view.adResponse.getUrl());
        } else {
            String html = AdUtils.buildHtml(view.adResponse);
            view.webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
        }
        view.scheduleRefresh();
    }
}
