/*
 * Eager singleton. Every caller of getInstance shares the one Gson, which is safe to share across
 * threads.
 */
package com.tencent.tsf.gateway.core.util;

import com.google.gson.Gson;

/**
 * One shared Gson.
 */
public class GsonUtils {

    private static final GsonUtils INSTANCE = new GsonUtils();

    private final Gson gson = new Gson();

    public static GsonUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Null for null or empty text.
     */
    public <T> T fromJson(String json, Class<T> clazz) {
        // Whitespace-only text is not caught here and goes to Gson.
        if (json == null || json.isEmpty()) {
            return null;
        }
        return gson.fromJson(json, clazz);
    }
}
