/*
 * Runs showAd again with automatic impression once ShowRunnable's 100 ms wait has passed.
 */
package com.xy.sdk;

class ShowRetryRunnable implements Runnable {
    final ShowRunnable showRunnable;

    ShowRetryRunnable(ShowRunnable showRunnable) {
        this.showRunnable = showRunnable;
    }

    @Override
    public void run() {
        showRunnable.view.showAd(true);
    }
}
