package com.xy.sdk;

class RetryRunnable implements Runnable {
    final ResponseHandler responseHandler;

    RetryRunnable(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    public void run() {
        // Runs the next attempt once the backoff delay has passed.
        // loading stays set through the backoff wait, so requestAd can run only once it is cleared.
        responseHandler.view.loading = false;
        responseHandler.view.requestAd();
    }
}
