/*
 * Applies unit routing to outgoing RestTemplate calls. When the unit service returns a non-empty
 * rule map, the target host is recorded as the downstream service name and added to the map. The
 * map is then sent as a URL-encoded JSON "TSF-Unit" header, and the request goes out with its host
 * replaced by the context's transfer service name; otherwise the request passes through unchanged.
 */
package com.tencent.tsf.unit.interceptor.rest;

import com.tencent.tsf.consts.TsfInterceptorOrderConst;
import com.tencent.tsf.unit.service.TsfUnitService;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 单元化RestTemplate拦截器
 *
 */
public class TsfUnitRestTemplateInterceptor implements ClientHttpRequestInterceptor, Ordered {

    @Override
    public int getOrder() {
        return TsfInterceptorOrderConst.ORDER_REST_UNIT;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        Map<String, String> unitMap = TsfUnitService.getInstance().checkUnitRuleAndRecordDest();
        // A null or empty map means no unit rule applies, so there is no header and no host
        // rewrite.
        if (unitMap == null || unitMap.isEmpty()) {
            return execution.execute(request, body);
        }
        URI uri = request.getURI();
        String serviceName = uri.getHost();
        unitMap.put("tsf-unit-dest-service-name", serviceName);
        // 下游服务名 设置
        TsfContextCore.putDownstreamServiceName(serviceName);
        // 设置单元化的服务路由
        String unitReqAttr = URLEncoder.encode(
                JacksonSerializer.serializer.serialize(unitMap), StandardCharsets.UTF_8.name());
        // URL encoding keeps the JSON braces and quotes valid in a header value; add appends, so
        // an existing TSF-Unit header gains a second value.
        request.getHeaders().add("TSF-Unit", unitReqAttr);
        String transferServiceName = TsfCoreContextHolder.get().getTransferServiceName();
        URI unitRouteUri = UriComponentsBuilder.fromUri(request.getURI()).host(transferServiceName)
                .build()
                .toUri();
        return execution.execute(new UriModifyHttpRequestWrapper(request, unitRouteUri), body);
    }
}
