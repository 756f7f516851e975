/*
 * Writes log lines under the SDK's tag at each Android level. Every method builds its message with
 * format, so all lines share one layout.
 */
package com.xy.sdk;

import android.util.Log;

import java.util.Map;

/**
 * Writes to the Android log under the SDK's tag; each message is led by its own tag and followed
 * by its parameters and stack trace.
 */
final class SdkLogger {

    static void verbose(String tag, String msg) {
        Log.v(SDK.tag, format(tag, msg, null, null));
    }

    static void debug(String tag, String msg, Map<String, ?> params) {
        Log.d(SDK.tag, format(tag, msg, params, null));
    }

    static void info(String tag, String msg, Map<String, ?> params) {
        Log.i(SDK.tag, format(tag, msg, params, null));
    }

    static void warn(String tag, Throwable t) {
        Log.w(SDK.tag, format(tag, null, null, t));
    }

    static void warn(String tag, String msg, Map<String, ?> params) {
        Log.w(SDK.tag, format(tag, msg, params, null));
    }

    static void warn(String tag, Throwable t, Map<String, ?> params) {
        Log.w(SDK.tag, format(tag, null, params, t));
    }

    static void error(String tag, Throwable t) {
        Log.e(SDK.tag, format(tag, null, null, t));
    }

    static void error(String tag, String msg, Throwable t) {
        Log.e(SDK.tag, format(tag, msg, null, t));
    }

    static void error(String tag, Throwable t, Map<String, ?> params) {
        Log.e(SDK.tag, format(tag, null, params, t));
    }

    static void wtf(String tag, String msg) {
        Log.wtf(SDK.tag, format(tag, msg, null, null));
    }

    /**
     * The tag comes first, then ": msg", then a space and the map's toString, then a newline and
     * the stack trace. Each part is dropped when null: format("AdLoader", "done", {a=1}, null)
     * gives "AdLoader: done {a=1}", and a null msg drops the colon too.
     */
    private static String format(String tag, String msg, Map<String, ?> params, Throwable t) {
        StringBuilder out = new StringBuilder(tag);
        if (msg != null) {
            out.append(": ").append(msg);
        }
        if (params != null) {
            out.append(' ').append(params);
        }
        if (t != null) {
            out.append('\n').append(Log.getStackTraceString(t));
        }
        return out.toString();
    }
}
