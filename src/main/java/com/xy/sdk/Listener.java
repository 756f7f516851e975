/*
 * Declares ten callbacks covering loading, rendering, impression results, opening, clicks, leaving
 * the application and closing.
 */
package com.xy.sdk;

public interface Listener {
    void onRendered();
    void onImpressionFinished();
    void onImpressionFailed();
    void onImpressionReceivedError(int code, String description);
    void onLoaded();
    void onFailedToLoad(Exception ex);
    void onOpened();
    void onClicked();
    void onLeftApplication();
    void onClosed();
}
