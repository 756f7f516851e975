/*
 * Posted by LayoutAdjuster one second after rendering, so the owning View reports its impression
 * then.
 */
package com.xy.sdk;

class ImpressionRunnable implements Runnable {
    final LayoutAdjuster adjuster;

    ImpressionRunnable(LayoutAdjuster adjuster) {
        this.adjuster = adjuster;
    }

    @Override
    public void run() {
        adjuster.adClient.adView.impressionReport();
    }
}
