/*
 * Sends HTTP requests over HttpURLConnection, either synchronously or on a shared thread pool, and
 * turns each reply into a Response. Every call goes through an interceptor chain whose final step
 * is doRequest. doRequest applies client-wide and per-request headers, writes POST bodies and
 * follows up to five redirects by hand, carrying each redirect's cookie. It reads the body from
 * the input stream, or from the error stream when that fails. Asynchronous variants run the
 * blocking call on the executor and report either the response or the exception to a callback; one
 * overload first wraps that callback with this client.
 */
package com.xy.sdk;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

final class HttpClient {
    private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");
    /**
     * Created during class initialisation, so it binds to the looper of whichever thread first
     * loads this class, and that thread must have a looper.
     */
    static final Handler mainHandler = new Handler();

    static Handler getMainHandler() {
        return mainHandler;
    }

    private static final byte[] EMPTY_BYTES = new byte[0];

    static {
        // Replaces the default socket factory for every HttpsURLConnection in the process, not
        // only for this client's connections.
        HttpsURLConnection.setDefaultSSLSocketFactory(new SdkSocketFactory());
    }

    /**
     * Static, so all clients share one pool; it adds a thread per concurrent request and reuses
     * idle ones.
     */
    static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Client-wide headers, sent on every request before the per-request headers.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Milliseconds, used for both the connect timeout and the read timeout of each hop.
     */
    private int timeout = 30000;
    private HostnameVerifier hostnameVerifier = null;
    private SSLSocketFactory sslSocketFactory = null;

    /**
     * doRequest is given to the chain as its terminal step; execute calls into the chain rather
     * than calling doRequest directly.
     */
    private final InterceptorChain chain = new InterceptorChain(new RequestExecutor() {
        @Override
        public Response execute(Request request) throws IOException {
            return doRequest(request);
        }
    });

    private Response doRequest(Request request) throws IOException {
        InputStream in = null;
        try {
            // Sets a JVM-wide system property on each call, enabling persistent connections for
            // every HttpURLConnection.
            System.getProperties().put("http.keepAlive", "true");

            URL url = request.getUrl();
            String cookie = null;
            int redirectTimes = 0;
            HttpURLConnection connection = null;

            // Each pass opens a fresh connection to url; while the reply is still a redirect, the
            // loop re-sends to its Location with the reply's cookie.
            do {
                connection = (HttpURLConnection) url.openConnection();
                // An https URL yields an HttpsURLConnection, so the cast holds; the custom
                // verifier and factory are only set when configured.
                if (url.getProtocol().equalsIgnoreCase("https")) {
                    HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                    if (hostnameVerifier != null)
                        httpsConnection.setHostnameVerifier(hostnameVerifier);
                    if (sslSocketFactory != null)
                        httpsConnection.setSSLSocketFactory(sslSocketFactory);
                }

                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                // Only set on hops after a redirect reply that returned Set-Cookie.
                if (cookie != null)
                    connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("Connection", "keep-alive");
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // Applied after the client headers, so a request header with the same name
                // replaces the client's value.
                if (request.getHeaders() != null) {
                    for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }

                String method = request.getMethod();
                connection.setRequestMethod(method);
                // Only POST writes a body; for other methods the request body is ignored.
                if (method.equalsIgnoreCase("POST")) {
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);
                    byte[] body = request.getBody();
                    // A null body is sent as Content-Length 0, with no output stream opened.
                    connection.setRequestProperty("Content-Length",
                            Integer.toString(body != null ? body.length : 0));

                    if (body != null) {
                        OutputStream out = null;
                        try {
                            out = connection.getOutputStream();
                            out.write(body);
                            out.flush();
                        } finally {
                            if (out != null)
                                out.close();
                        }
                    }
                }

                // Counts sends: the first request makes it 1, so redirect replies on sends one to
                // five continue and a sixth redirect reply throws, allowing five redirects.
                redirectTimes++;
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    // Set-Cookie replaces the carried cookie; if the redirect has none, the next
                    // hop sends no Cookie header.
                    url = new URL(connection.getHeaderField("Location"));
                    cookie = connection.getHeaderField("Set-Cookie");

                    if (redirectTimes <= 5) {
                        continue;
                    } else {
                        throw new IOException("Circular redirection");
                    }
                }
                break;
            } while (true);

            // Built from the last connection, the first reply that was not 301, 302 or 303.
            Response response = new Response();
            response.setCode(connection.getResponseCode());
            response.setMessage(connection.getResponseMessage());
            response.setContentEncoding(connection.getContentEncoding());
            response.setContentType(connection.getContentType());
            response.setHeaders(connection.getHeaderFields());
            response.setExpiration(connection.getExpiration());
            response.setLastModified(connection.getLastModified());
            response.setDate(connection.getDate());

            // A declared length of 0 skips reading entirely; -1, meaning unknown, still reads the
            // stream.
            if (connection.getContentLength() == 0) {
                response.setBody(EMPTY_BYTES);
                return response;
            }

            // HttpURLConnection throws from getInputStream for error statuses such as 404; the
            // error stream then supplies the body, so callers still get a Response carrying the
            // code.
            try {
                in = connection.getInputStream();
                response.setBody(readBody(connection, in));
            } catch (IOException e) {
                InputStream err = null;
                try {
                    err = connection.getErrorStream();
                    // With no error stream there is nothing to read, so the original exception
                    // propagates.
                    if (err == null) {
                        throw e;
                    }
                    response.setBody(readBody(connection, err));
                } finally {
                    if (err != null)
                        err.close();
                }
            }
            return response;
        } finally {
            // Closes the success stream on every exit path; the error stream is closed in its own
            // finally.
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Copies the stream into memory in 8 KB reads until end of stream, presizing the buffer when
     * the length is known.
     */
    private byte[] readBody(HttpURLConnection connection, InputStream in) throws IOException {
        ByteArrayOutputStream os;
        if (connection.getContentLength() > -1) {
            os = new ByteArrayOutputStream(connection.getContentLength());
        } else {
            os = new ByteArrayOutputStream();
        }

        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }

        return os.toByteArray();
    }

    void setHeader(String key, String value) {
        headers.put(key, value);
    }

    void addInterceptor(Interceptor interceptor) {
        chain.add(interceptor);
    }

    /**
     * Entry point for every synchronous overload; the Request passes through the interceptor
     * chain.
     */
    Response execute(Request request) throws IOException {
        return chain.getExecutor().execute(request);
    }

    Response request(String method, URL url, byte[] body, Map<String, String> headers) throws IOException {
        Request request = new Request(method, url, body, headers);
        return execute(request);
    }

    /**
     * Encodes the string body as UTF-8 before delegating to the byte overload.
     */
    Response request(String method, URL url, String body, Map<String, String> headers) throws IOException {
        return request(method, url, body.getBytes(CHARSET_UTF8), headers);
    }

    /**
     * URL parsing happens on the caller's thread, so a malformed url throws MalformedURLException
     * here.
     */
    Response request(String method, String url, byte[] body, Map<String, String> headers) throws IOException {
        return request(method, new URL(url), body, headers);
    }

    Response request(String method, String url, String body, Map<String, String> headers) throws IOException {
        return request(method, new URL(url), body, headers);
    }

    /**
     * Runs the blocking request on the shared executor. The callback is called on that worker
     * thread, either with the response and null or with null and the caught exception, which is
     * also printed.
     */
    void requestAsync(final String method, final URL url, final byte[] body, final Map<String, String> headers, final ResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = request(method, url, body, headers);
                    if (callback != null) {
                        callback.onResponse(response, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResponse(null, e);
                    }
                }
            }
        });
    }

    /**
     * Same as requestAsync but takes the url as text, so parsing errors are reported through the
     * callback rather than thrown to the caller.
     */
    void requestAsyncUrl(final String method, final String url, final byte[] body, final Map<String, String> headers, final ResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = request(method, url, body, headers);
                    if (callback != null) {
                        callback.onResponse(response, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResponse(null, e);
                    }
                }
            }
        });
    }

    void requestAsync(final String method, final String url, final String body, final Map<String, String> headers, final ResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = request(method, url, body, headers);
                    if (callback != null) {
                        callback.onResponse(response, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResponse(null, e);
                    }
                }
            }
        });
    }

    /**
     * Only this overload wraps a non-null callback in a CallbackWrapper holding this client; a
     * null callback stays null.
     */
    void requestAsync(String method, String url, byte[] body, Map<String, String> headers, ResponseCallback callback) {
        requestAsyncUrl(method, url, body, headers, callback == null ? null : new CallbackWrapper(this, callback));
    }


    /**
     * The byte[] cast picks the wrapping overload above, so this is the GET path whose callback
     * gets wrapped.
     */
    void getAsync(String url, Map<String, String> headers, ResponseCallback callback) {
        requestAsync("GET", url, (byte[]) null, headers, callback);
    }

    void getAsync(String url, ResponseCallback callback) {
        getAsync(url, null, callback);
    }

    /**
     * The URL overload and the getAsyncUrl overloads pass the callback unwrapped.
     */
    void getAsync(URL url, Map<String, String> headers, ResponseCallback callback) {
        requestAsync("GET", url, null, headers, callback);
    }

    void getAsyncUrl(String url, Map<String, String> headers, ResponseCallback callback) {
        requestAsyncUrl("GET", url, null, headers, callback);
    }

    void getAsync(URL url, ResponseCallback callback) {
        getAsync(url, null, callback);
    }

    void getAsyncUrl(String url, ResponseCallback callback) {
        getAsyncUrl(url, null, callback);
    }

    /**
     * Synchronous POST with a UTF-8 string body; it blocks the caller until the reply is read.
     */
    Response post(String url, String body, Map<String, String> headers) throws IOException {
        return request("POST", url, body, headers);
    }

    Response post(String url, String body) throws IOException {
        return post(url, body, null);
    }

    /**
     * Runs on the executor with the callback unwrapped, so the callback is called on the worker
     * thread.
     */
    void postAsync(String url, String body, Map<String, String> headers, ResponseCallback callback) {
        requestAsync("POST", url, body, headers, callback);
    }

    void postAsync(String url, String body, ResponseCallback callback) {
        postAsync(url, body, null, callback);
    }


}
