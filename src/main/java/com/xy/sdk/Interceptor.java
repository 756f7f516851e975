/*
 * One step that may alter a request before passing it on.
 */
package com.xy.sdk;

import java.io.IOException;

interface Interceptor {
    Response intercept(Request request, RequestExecutor next) throws IOException;
}
