/*
 * Gets a response or the exception that replaced it.
 */
package com.xy.sdk;

interface ResponseCallback {
    void onResponse(Response response, Exception e);
}
