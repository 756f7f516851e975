package com.xy.sdk;

import android.graphics.Rect;

class ShowRunnable implements Runnable {
    final View view;
    final boolean animate;

    ShowRunnable(View view, boolean animate) {
        this.view = view;
        this.animate = animate;
    }

    @Override
    public void run() {
        if (view.webView == null) return;
        Rect bounds = new Rect();
        // wait while the view isn't visible or has no window focus
        if (animate && (!view.getLocalVisibleRect(bounds) ||
                !view.webView.isShown() || !view.hasWindowFocus())) {
            view.handler.postDelayed(new ShowRetryRunnable(this), 100);
            return;
        }
        view.autoRefresh = animate;
        view.impressionReported.set(false);
        view.impressionTime = 0;
        // resumeTimers acts on every WebView in the process, not just this one.
        view.webView.resumeTimers();
        if (view.adResponse.isUrlAd()) {
            view.webView.loadUrl(view.adResponse.getUrl());
        } else {
            String html = AdUtils.buildHtml(view.adResponse);
            view.webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
        }
        // Starts the refresh wait after every show.
        view.scheduleRetry();
    }
}
