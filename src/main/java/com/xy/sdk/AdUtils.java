/*
 * Holds the one HTTP client shared by ad loading, trackers and the script cache. It also wraps an
 * ad's html in a page and keeps ad scripts as files in the app cache, named by their script key.
 * cacheScript fills that cache; getCachedScriptUrl reads it back.
 */
package com.xy.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

final class AdUtils {
    static final HttpClient httpClient = new HttpClient();

    /**
     * Fires every url with no callback, exactly as trackLoads does.
     */
    static void trackImpressions(List<String> urls) {
        for (String url : urls) {
            httpClient.getAsync(url, null);
        }
    }

    static void trackLoads(List<String> urls) {
        for (String url : urls) {
            httpClient.getAsync(url, null);
        }
    }

    /**
     * The html value goes into the body unescaped; a missing key gives an empty body.
     */
    static String buildHtml(AdResponse response) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                + response.getData().optString("html") + "</body></html>";
    }

    /**
     * The key goes into the file name as it is.
     */
    private static File scriptFile(String key) {
        return new File(SDK.getAppContext().getCacheDir(), "xy_sdk_script_" + key + ".js");
    }

    /**
     * @return the file url of the script cached under the key, or null
     */
    static String getCachedScriptUrl(String key) {
        File file = scriptFile(key);
        // An empty key always reports no cache, even if "xy_sdk_script_.js" exists.
        return key.isEmpty() || !file.exists() ? null : "file://" + file.getAbsolutePath();
    }

    static void cacheScript(AdResponse response) {
        final String key = response.getScriptKey();
        // Nothing is fetched when caching is off, there is no script url, or a file already
        // exists. This method never refreshes an existing file, so a changed script needs a new
        // key.
        if (response.isScriptCacheDisabled() || response.getScriptUrl().isEmpty()
                || getCachedScriptUrl(key) != null) {
            return;
        }
        // getAsyncUrl calls back on the request's thread, so the file is written off the main thread.
        httpClient.getAsyncUrl(response.getScriptUrl(), new ResponseCallback() {
            @Override
            public void onResponse(Response scriptResponse, Exception e) {
                // Errors and non-200 replies leave no file, so the next loaded ad tries again.
                if (e != null || scriptResponse.getCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                try {
                    // FileOutputStream replaces any earlier file of that key; the finally block
                    // closes the stream even if the write throws.
                    OutputStream out = new FileOutputStream(scriptFile(key));
                    try {
                        out.write(scriptResponse.getBody());
                    } finally {
                        out.close();
                    }
                } catch (IOException ex) {
                    SdkLogger.error("AdUtils.cacheScript", ex);
                }
            }
        });
    }
}
