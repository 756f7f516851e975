/*
 * Callback taking the data string of one custom event.
 */
package com.xy.sdk;

public interface CustomListener {
    void on(String data);
}
