/*
 * Keeps interceptors in the order they were added, around a final executor. getExecutor nests them
 * into one executor for a request.
 */
package com.xy.sdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes a request through the interceptors in the order they were added, then to the last
 * executor.
 */
final class InterceptorChain {
    private final List<Interceptor> interceptors = new ArrayList<>();
    private final RequestExecutor last;

    InterceptorChain(RequestExecutor last) {
        this.last = last;
    }

    void add(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    RequestExecutor getExecutor() {
        RequestExecutor executor = last;
        // Wraps from the last interceptor back to the first, so the first one added runs
        // outermost. With A then B, A gets the request with next = B's wrapper, and B gets it with
        // next = last. With no interceptors, last itself is returned. Interceptors added later
        // only reach executors built after that.
        for (int i = interceptors.size() - 1; i >= 0; i--) {
            final Interceptor interceptor = interceptors.get(i);
            // Fixed per loop pass, so each wrapper captures its own next.
            final RequestExecutor next = executor;
            executor = new RequestExecutor() {
                @Override
                public Response execute(Request request) throws IOException {
                    return interceptor.intercept(request, next);
                }
            };
        }
        return executor;
    }
}
