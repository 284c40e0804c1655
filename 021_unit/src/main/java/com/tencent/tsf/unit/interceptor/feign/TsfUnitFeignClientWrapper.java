/*
 * Wraps a Feign Client so that each outgoing call carries the current thread's unit attributes as
 * a URL-encoded JSON header named TSF-Unit. execute reads the attribute map from
 * TsfUnitContextHolder's thread-local and adds the downstream service name taken from
 * TsfContextCore. It then rebuilds the request with the extra header and hands it to the wrapped
 * client. The thread-local is cleared on every call, so whatever fills it must do so again before
 * each request.
 */
package com.tencent.tsf.unit.interceptor.feign;

import com.tencent.tsf.unit.context.TsfUnitContextHolder;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.instrument.feign.TsfFeignClient;
import org.springframework.tsf.core.util.JacksonSerializer;

public class TsfUnitFeignClientWrapper extends TsfFeignClient {

    private static final Logger logger = LoggerFactory.getLogger(TsfUnitFeignClientWrapper.class);

    protected TsfUnitFeignClientWrapper(Client client) {
        super(client);
        logger.info("[TSF UNIT] TsfUnitFeignClientWrapper wrapped client:{}. ", client);
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {

        /* 单元化属性通过请求头传递给下游，线程变量用完即清理 */
        try {

            Map<String, String> unitMap = TsfUnitContextHolder.TSF_UNIT_REQ_ATTR_MAP_THREADLOCAL.get();

            if (unitMap != null && !unitMap.isEmpty()) {
                String downstreamServiceName = TsfContextCore.getDownstreamServiceName();
                // Writes into the thread-local map itself, which the finally block then discards.
                unitMap.put("tsf-unit-dest-service-name", downstreamServiceName);
                String unitReqAttr = URLEncoder.encode(JacksonSerializer.serializer.serialize(unitMap), StandardCharsets.UTF_8.name());

                List<String> unitReqValues = new LinkedList<>();
                unitReqValues.add(unitReqAttr);

                // Copying into a LinkedHashMap keeps the original header order and builds a new
                // Request instead of changing request.headers() in place; put replaces any
                // TSF-Unit values already present.
                Map<String, Collection<String>> headers = new LinkedHashMap<>(request.headers());
                headers.put("TSF-Unit", unitReqValues);
                request = Request.create(request.method(), request.url(), headers, request.body(), request.charset());
            }
        } finally {
            // Runs even if serialization or encoding throws, so a failed call leaves no attributes
            // behind for the thread's next request.
            TsfUnitContextHolder.TSF_UNIT_REQ_ATTR_MAP_THREADLOCAL.remove();
        }

        // When the map is null or empty the original request goes out unchanged.
        return client.execute(request, options);
    }
}
