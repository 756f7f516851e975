/*
 * Callback taking both the event name and its data string.
 */
package com.xy.sdk;

public interface DefaultCustomListener {
    void on(String event, String data);
}
