/*
 * Turns a request into a response, or throws IOException.
 */
package com.xy.sdk;

import java.io.IOException;

interface RequestExecutor {
    Response execute(Request request) throws IOException;
}
