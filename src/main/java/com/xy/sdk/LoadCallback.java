/*
 * Gets an ad or the error that stopped its load.
 */
package com.xy.sdk;

interface LoadCallback {
    void onResult(AdResponse response, Exception error);
}
