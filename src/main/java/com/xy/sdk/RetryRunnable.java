package com.xy.sdk;

class RetryRunnable implements Runnable {
    final ResponseHandler responseHandler;

    RetryRunnable(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    public void run() {
        // Runs the next attempt once the backoff delay has passed.
        responseHandler.view.requestAd();
    }
}
