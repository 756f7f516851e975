package com.xy.sdk;

import android.webkit.WebSettings;

final class TrackingInitializer {

    /**
     * Ad requests and trackers go out with the web view's user agent.
     */
    static void initialize() {
        AdUtils.httpClient.setHeader("User-Agent", WebSettings.getDefaultUserAgent(SDK.getAppContext()));
    }
}
