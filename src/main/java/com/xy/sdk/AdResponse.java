/*
 * Wraps one parsed ad reply, and answers typed reads of its keys. Two setters rewrite the package
 * name and the target url in the same JSON. The class also fires the tracker url lists a key
 * names. Before each request, macros in a url are filled from a vars map.
 */
package com.xy.sdk;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad as the server answers it; a missing key reads as "", 0, false or an empty list.
 */
final class AdResponse {
    /**
     * Shared with getData's callers and changed in place by the setters, so all of them see the
     * same values.
     */
    private final JSONObject data;

    AdResponse(String json) throws JSONException {
        data = new JSONObject(json);
    }

    JSONObject getData() {
        return data;
    }

    /**
     * True as soon as the key exists, so getUrl can still return "" for an empty value.
     */
    boolean isUrlAd() {
        return data.has("url");
    }

    String getUrl() {
        return data.optString("url");
    }

    int getRefreshInterval() {
        return data.optInt("refresh_interval");
    }

    boolean hasViewport() {
        return data.optBoolean("viewport");
    }

    boolean hasVideo() {
        return data.optBoolean("video");
    }

    int getAction() {
        return data.optInt("action");
    }

    String getTargetUrl() {
        return data.optString("target_url");
    }

    String getDeeplinkUrl() {
        return data.optString("deeplink_url");
    }

    String getPackageName() {
        return data.optString("package_name");
    }

    void setPackageName(String packageName) {
        put("package_name", packageName);
    }

    /**
     * The download is recorded and discarded under this url, which getTargetUrl returns from now on.
     */
    void setDownloadUrl(String downloadUrl) {
        put("target_url", downloadUrl);
    }

    /**
     * A JSONException is logged and the key is left as it was, so a setter never throws.
     */
    private void put(String key, String value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            SdkLogger.error("AdResponse", e);
        }
    }

    List<String> getImpressionUrls() {
        return getList("impression_urls");
    }

    List<String> getLoadUrls() {
        return getList("load_urls");
    }

    String getScriptUrl() {
        return data.optString("script_url");
    }

    String getScriptKey() {
        return data.optString("script_key");
    }

    String getScriptParams() {
        return data.optString("script_params");
    }

    boolean isScriptCacheDisabled() {
        return data.optBoolean("script_cache_disabled");
    }

    /**
     * A missing key or a value that isn't an array gives an empty list. Each call builds a new
     * list, so changes to it never reach the JSON. Non-string entries come back as their text, so
     * 5 becomes "5".
     */
    private List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = data.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Replaces each key of vars in the url, such as "{xy_sdk_width}", with its URL-encoded value.
     */
    static String replaceMacros(String url, Map<String, String> vars) {
        // With no vars, macros stay in the url as written.
        if (vars == null) {
            return url;
        }
        // String.replace fills every occurrence of a key. Uri.encode escapes the braces and
        // reserved characters in a value, so {"{a}": "x y&z"} turns "a={a}&c={a}" into
        // "a=x%20y%26z&c=x%20y%26z".
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            url = url.replace(entry.getKey(), Uri.encode(entry.getValue()));
        }
        return url;
    }

    /**
     * Each url is requested with no callback, so its result and failures are not seen here.
     */
    private void track(String key, Map<String, String> vars) {
        for (String url : getList(key)) {
            AdUtils.httpClient.getAsync(replaceMacros(url, vars), null);
        }
    }

    void track(String key) {
        track(key, null);
    }

    /**
     * Does the same as track(key): urls are sent with their macros unfilled.
     */
    void fireTrackers(String key) {
        track(key, null);
    }

    /**
     * Values use Double.toString and Integer.toString, so a current time of 3.5 fills
     * "{xy_sdk_video_current_time}" as "3.5". A null metadata sends the urls unfilled.
     */
    void fireVideoTrackers(String key, VideoController.Metadata metadata) {
        Map<String, String> vars = null;
        if (metadata != null) {
            vars = new HashMap<>();
            vars.put("{xy_sdk_video_current_time}", Double.toString(metadata.getCurrentTime()));
            vars.put("{xy_sdk_video_duration}", Double.toString(metadata.getDuration()));
            vars.put("{xy_sdk_video_type}", Integer.toString(metadata.getType()));
        }
        track(key, vars);
    }

    void recordImpression(Map<String, String> params) {
        track("impression_trackers", params);
    }

    void recordClick(Map<String, String> params) {
        track("click_trackers", params);
    }

    void onNativeAction(String url) {
        track("native_action_trackers", Collections.singletonMap("{xy_sdk_url}", url));
    }
}
