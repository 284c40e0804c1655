package com.tencent.tsf.gateway.core;

import com.tencent.tsf.unit.model.proxy.TsfUnitProxyInfo;

import java.net.URI;
import java.util.Map;

/**
 * A gateway request as the handlers, checks and plugins see it, in any gateway mode: method, URI
 * (after path rewrite), query parameters, all request headers (lower-case names), the x-mg-*
 * headers the gateway reads, cookies and the unit proxy info.
 */
public class TsfGatewayRequest {

    private String method;
    private URI uri;
    private Map<String, String[]> parameterMap;
    private Map<String, String> requestHeaders;
    private Map<String, String> headers;
    private Map<String, String> cookieMap;
    private TsfUnitProxyInfo tsfUnitProxyInfo;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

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

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * One of the x-mg-* headers, null when absent.
     */
    public String getHeader(String name) {
        return headers == null ? null : headers.get(name);
    }

    public Map<String, String> getCookieMap() {
        return cookieMap;
    }

    public void setCookieMap(Map<String, String> cookieMap) {
        this.cookieMap = cookieMap;
    }

    public TsfUnitProxyInfo getTsfUnitProxyInfo() {
        return tsfUnitProxyInfo;
    }

    public void setTsfUnitProxyInfo(TsfUnitProxyInfo tsfUnitProxyInfo) {
        this.tsfUnitProxyInfo = tsfUnitProxyInfo;
    }
}
