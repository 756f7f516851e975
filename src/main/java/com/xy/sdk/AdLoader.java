/*
 * Builds an ad request from the server string resource plus the unit, size, SDK version,
 * advertising id, location and battery level, and fetches it with the shared client. The callback
 * gets either a parsed AdResponse or an error. On success, caching of the ad's script is started
 * before the callback runs.
 */
package com.xy.sdk;

import android.net.Uri;

import org.json.JSONException;

import java.io.IOException;
import java.net.HttpURLConnection;

final class AdLoader {

    /**
     * Requests the ad of a unit from the server named by the xy_sdk_server string resource; the
     * callback runs on the main thread.
     */
    static void submit(String unitId, int width, int height, final LoadCallback callback) {
        // Values are appended in this order and encoded by Uri.Builder, giving for example
        // "/ad?unit_id=banner&width=320&height=50&sdk_version=…". The battery value is -1 until
        // BatteryInfo has a reading.
        String url = Uri.parse(SDK.getAppContext().getString(R.string.xy_sdk_server) + "/ad").buildUpon()
                .appendQueryParameter("unit_id", unitId)
                .appendQueryParameter("width", Integer.toString(width))
                .appendQueryParameter("height", Integer.toString(height))
                .appendQueryParameter("sdk_version", SDK.VERSION_2)
                .appendQueryParameter("oaid", SDK.getOaid())
                .appendQueryParameter("lat", Double.toString(LocationHelper.getLatitude()))
                .appendQueryParameter("lon", Double.toString(LocationHelper.getLongitude()))
                .appendQueryParameter("accuracy", Float.toString(LocationHelper.getAccuracy()))
                .appendQueryParameter("battery", Integer.toString(BatteryInfo.getLevel()))
                .build().toString();
        AdUtils.httpClient.getAsync(url, new ResponseCallback() {
            @Override
            public void onResponse(Response response, Exception e) {
                // A transport failure is passed on as it is, with no response.
                if (e != null) {
                    callback.onResult(null, e);
                    return;
                }
                // Any status but 200 fails, other 2xx codes included; a 404 "Not Found" becomes an
                // IOException reading "404 Not Found".
                if (response.getCode() != HttpURLConnection.HTTP_OK) {
                    callback.onResult(null, new IOException(response.getCode() + " " + response.getMessage()));
                    return;
                }
                try {
                    // A body that isn't a JSON object throws JSONException, which reaches the
                    // callback as the error. cacheScript only starts the script download, so the
                    // callback doesn't wait for it.
                    AdResponse adResponse = new AdResponse(response.getBodyText());
                    AdUtils.cacheScript(adResponse);
                    callback.onResult(adResponse, null);
                } catch (JSONException ex) {
                    callback.onResult(null, ex);
                }
            }
        });
    }
}
