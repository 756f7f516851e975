/*
 * Holds the method, URL, body bytes and per-request headers for one HTTP call; setters let code
 * holding it change any part before it is sent.
 */
package com.xy.sdk;

import java.net.URL;
import java.util.Map;

final class Request {
    private String method;
    private URL url;
    private byte[] body;
    private Map<String, String> headers;

    /**
     * Body and headers may be null; method and url are dereferenced when the request is sent.
     */
    Request(String method, URL url, byte[] body, Map<String, String> headers) {
        setMethod(method);
        setUrl(url);
        setBody(body);
        setHeaders(headers);
    }

    String getMethod() {
        return method;
    }

    void setMethod(String method) {
        this.method = method;
    }

    URL getUrl() {
        return url;
    }

    void setUrl(URL url) {
        this.url = url;
    }

    byte[] getBody() {
        return body;
    }

    void setBody(byte[] body) {
        this.body = body;
    }


    Map<String, String> getHeaders() {
        return headers;
    }

    void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
