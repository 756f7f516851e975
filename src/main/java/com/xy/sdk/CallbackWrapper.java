package com.xy.sdk;

/**
 * Hands a response on to the caller's callback on the main thread.
 */
final class CallbackWrapper implements ResponseCallback {
    final ResponseCallback callback;

    CallbackWrapper(HttpClient httpClient, ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Response response, Exception e) {
        HttpClient.getMainHandler().post(new CallbackRunnable(this, response, e));
    }
}
