package com.tencent.tsf.unit.interceptor.rest;

import java.net.URI;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.support.HttpRequestWrapper;

/**
 * The request as it is, sent to another URI (the unit gateway's).
 */
public class UriModifyHttpRequestWrapper extends HttpRequestWrapper {

    private final URI uri;

    public UriModifyHttpRequestWrapper(HttpRequest request, URI uri) {
        super(request);
        this.uri = uri;
    }

    @Override
    public URI getURI() {
        return uri;
    }
}
