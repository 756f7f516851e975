/*
 * Reads the screen width in pixels from the application context.
 */
package com.xy.sdk;

final class ScreenMetrics {

    static int getScreenWidth() {
        return SDK.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }
}
