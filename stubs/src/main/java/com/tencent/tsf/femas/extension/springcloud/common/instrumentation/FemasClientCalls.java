package com.tencent.tsf.femas.extension.springcloud.common.instrumentation;

/*
 * Part of the femas Spring Cloud extension stand-in: what its client-side interceptors share, the
 * femas request of a call and the writer of the context into the call's headers.
 */

import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;
import com.tencent.tsf.femas.governance.lane.LaneService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

public final class FemasClientCalls {

    private FemasClientCalls() {
    }

    /**
     * The femas request of a call to the service, in this node's namespace, at the path.
     */
    public static Request request(String serviceName, String path) {
        Request femasRequest = new Request();
        femasRequest.setTargetService(new Service(Context.getSystemTag(ContextFactory.getContextConstantInstance().getNamespaceId()),
                serviceName));
        femasRequest.setInterfaceName(path);
        return femasRequest;
    }

    /**
     * Writes each meta as a header, its value URL-encoded, through the setter, after the lane's preprocessing.
     */
    public static AbstractRequestMetaUtils headerWriter(BiConsumer<String, String> setHeader) {
        return new AbstractRequestMetaUtils() {
            @Override
            public void preprocess() {
                LaneService.headerPreprocess();
            }

            @Override
            public void setRequestMeta(String name, String value) {
                setHeader.accept(name, URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        };
    }
}
