/*
 * Captures one result, a response or an exception, so running it later hands both to the wrapped
 * callback's onResponse.
 */
package com.xy.sdk;

class CallbackRunnable implements Runnable {
    CallbackRunnable(CallbackWrapper wrapper, Response response, Exception e) {
        this.wrapper = wrapper;
        this.response = response;
        this.e = e;
    }

    final Response response;
    final Exception e;
    final CallbackWrapper wrapper;

    @Override
    public void run() {
        wrapper.callback.onResponse(response, e);
    }
}
