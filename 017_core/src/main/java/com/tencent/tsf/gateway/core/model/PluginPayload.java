/*
 * Carries what one plugin run passes on, as four maps that all start null. A plugin sets only the
 * maps it fills; the login and JWT plugins here set only request headers.
 */
package com.tencent.tsf.gateway.core.model;

import java.util.Map;

/**
 * What a plugin hands on: query parameters, request headers and cookies to add, and response
 * headers.
 */
public class PluginPayload {

    /**
     * Array values allow several values per query parameter name, matching the request's own
     * parameter map type; the request transformer wraps each value in a one-element array.
     */
    private Map<String, String[]> parameterMap;
    private Map<String, String> requestHeaders;
    private Map<String, String> responseHeaders;
    private Map<String, String> requestCookies;

    public Map<String, String[]> getParameterMap() {
        return parameterMap;
    }

    public void setParameterMap(Map<String, String[]> parameterMap) {
        this.parameterMap = parameterMap;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public Map<String, String> getRequestCookies() {
        return requestCookies;
    }

    public void setRequestCookies(Map<String, String> requestCookies) {
        this.requestCookies = requestCookies;
    }

    @Override
    public String toString() {
        // Prints only the parameter names, not their values, while the other three maps print in
        // full; a null parameter map prints as null.
        return "PluginPayload{parameterMap=" + (parameterMap == null ? null : parameterMap.keySet())
                + ", requestHeaders=" + requestHeaders + ", responseHeaders=" + responseHeaders
                + ", requestCookies=" + requestCookies + "}";
    }
}
