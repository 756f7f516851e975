/*
 * Holds what HttpClient read from a reply (the status code, message, content type and raw body)
 * and decodes the body as UTF-8 text or as a JSON object.
 */
package com.xy.sdk;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Response {

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private int code;
    private String message;
    private byte[] body;
    private String contentType;

    int getCode() {
        return code;
    }

    void setCode(int code) {
        this.code = code;
    }

    String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }

    byte[] getBody() {
        return body;
    }

    void setBody(byte[] body) {
        this.body = body;
    }

    String getContentType() {
        return contentType;
    }

    void setContentType(String contentType) {
        this.contentType = contentType;
    }

    void setContentEncoding(String contentEncoding) {
        
    }

    /**
     * Always decodes as UTF-8, whatever the content type states; a null body gives null and an
     * empty one gives an empty string.
     */
    String getBodyText() {
        if (this.body == null) {
            return null;
        }
        return new String(this.body, UTF8_CHARSET);
    }

    /**
     * A null body gives null; an empty body reaches JSONObject as an empty string, which throws
     * JSONException.
     */
    JSONObject getJson() throws JSONException {
        String json = getBodyText();
        return json == null ? null :new JSONObject(json);
    }

    void setExpiration(long expiration) {

    }

    void setLastModified(long lastModified) {

    }

    void setDate(long date) {

    }

    void setHeaders(Map<String, List<String>> headers) {

    }
}
