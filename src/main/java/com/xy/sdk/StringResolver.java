package com.xy.sdk;

final class StringResolver {

    /**
     * The hidden strings stay as the code holds them: the value is returned unchanged.
     */
    static String resolve(String value) {
        return value;
    }
}
