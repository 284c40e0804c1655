/*
 * Intercepts async RestTemplate calls. When the unit service returns a non-empty rule map, it adds
 * the request host as the destination service name, serializes the map to JSON, and URL-encodes it
 * into a TSF-Unit header. It then rewrites the host to the transfer service name from the core
 * context before executing. Otherwise the request passes through unchanged.
 */
package com.tencent.tsf.unit.interceptor.rest.async;

import com.tencent.tsf.consts.TsfInterceptorOrderConst;
import com.tencent.tsf.unit.interceptor.rest.UriModifyHttpRequestWrapper;
import com.tencent.tsf.unit.service.TsfUnitService;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.AsyncClientHttpRequestExecution;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * TsfUnitAsyncRestTemplate injector, inject TSF-Unit request header to downstream and update the
 * request destination using specified unit route rule.
 * 
 *
 */
public class TsfUnitAsyncRestTemplateInterceptor implements AsyncClientHttpRequestInterceptor, Ordered {

    @Override
    public int getOrder() {
        return TsfInterceptorOrderConst.ORDER_ASYNC_REST_UNIT;
    }

    @Override
    public ListenableFuture<ClientHttpResponse> intercept(HttpRequest request, byte[] body,
            AsyncClientHttpRequestExecution execution) throws IOException {

        // The map is modified below, so it must be mutable; null or empty means no unit rule
        // applies.
        Map<String, String> unitMap = TsfUnitService.getInstance().checkUnitRuleAndRecordDest();
        if (unitMap != null && !unitMap.isEmpty()) {
            URI uri = request.getURI();
            // The host is read before the rewrite, so the header records the called service name
            // rather than the transfer target.
            String serviceName = uri.getHost();
            unitMap.put("tsf-unit-dest-service-name", serviceName);
            // URL encoding keeps the JSON's quotes and braces valid inside a header value.
            String unitReqAttr = URLEncoder.encode(JacksonSerializer.serializer.serialize(unitMap),
                    StandardCharsets.UTF_8.name());
            HttpHeaders headers = request.getHeaders();
            headers.add("TSF-Unit", unitReqAttr);
            String transferServiceName = TsfCoreContextHolder.get().getTransferServiceName();
            // Only the host changes; scheme, port, path and query are copied from the original
            // URI.
            URI unitRouteUri = UriComponentsBuilder.fromUri(request.getURI()).host(transferServiceName).build()
                    .toUri();
            return execution.executeAsync(new UriModifyHttpRequestWrapper(request, unitRouteUri), body);
        }
        return execution.executeAsync(request, body);
    }

}
