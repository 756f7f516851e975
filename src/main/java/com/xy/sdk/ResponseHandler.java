/*
 * Handles the result of an ad request for a View. On success it fires the tracking urls, stores
 * the response, resets the backoff and shows the ad when autoShow is set. On failure it schedules
 * a RetryRunnable with a doubling delay until maxRetries is used up, then reports the impression
 * as failed.
 */
package com.xy.sdk;

class ResponseHandler implements LoadCallback {
    final View view;

    ResponseHandler(View view) {
        this.view = view;
    }

    @Override
    public void onResult(AdResponse response, Exception error) {
        if (view.webView == null) return;
        if (error == null) {
            AdUtils.trackImpressions(response.getImpressionUrls());
            AdUtils.trackLoads(response.getLoadUrls());
            view.loading = false;
            view.loaded = true;
            view.clicked.set(false);
            view.adResponse = response;
            view.dispatcher.notifyLoaded();
            view.videoController.setLandingData(response);
            view.retryDelay.set(1000);
            if (view.autoShow) view.showAd(view.autoImpression);
        } else {
            view.dispatcher.notifyFailedToLoad(error);
            // Post-increment: with maxRetries 5, attempts run while retryCount is 0 to 4, giving
            // five retries.
            if (view.retryCount++ < view.maxRetries) {
                int retryDelayed = view.retryDelay.get();
                // Delays run 1000, 2000, 4000, 8000, 16000, 32000 ms; from 32000 on the value is
                // at least 30000 and stops doubling.
                if (retryDelayed < 30000) view.retryDelay.set(retryDelayed * 2);
                view.handler.postDelayed(new RetryRunnable(this), retryDelayed);
            } else {
                view.dispatcher.notifyImpressionFailed();
            }
        }
    }
}
