/*
 * Adapts a reactive Feign request to the femas request-metadata API, so metadata writes become
 * HTTP headers on the wrapped request and preprocessing is delegated to the lane service.
 */
package com.tencent.tsf.instrumentation.feign;

import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;
import com.tencent.tsf.femas.governance.lane.LaneService;

import java.util.Arrays;

import reactivefeign.client.ReactiveHttpRequest;

public class ReactiveFeignHeaderUtils extends AbstractRequestMetaUtils {
    private ReactiveHttpRequest reactiveHttpRequest;

    public ReactiveFeignHeaderUtils(ReactiveHttpRequest reactiveHttpRequest) {
        this.reactiveHttpRequest = reactiveHttpRequest;
    }

    public void preprocess() {
        LaneService.headerPreprocess();
    }

    public void setRequestMeta(String name, String value) {
        // Stores a one-element list, so any values already held under this header name are
        // replaced rather than appended to.
        reactiveHttpRequest.headers().put(name, Arrays.asList(value));
    }
}
