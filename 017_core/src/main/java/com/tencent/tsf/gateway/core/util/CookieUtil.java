package com.tencent.tsf.gateway.core.util;

import java.util.Map;

/**
 * Builds a Cookie header value.
 */
public class CookieUtil {

    /**
     * Appends each cookie as name=value, separated from what is already there by "; ".
     */
    public static void buildCookie(StringBuilder cookieBuilder, Map<String, String> cookies) {
        if (cookies == null) {
            return;
        }
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (cookieBuilder.length() > 0) {
                cookieBuilder.append("; ");
            }
            cookieBuilder.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
    }
}
