/*
 * Feign request interceptor, ordered by TsfInterceptorOrderConst.ORDER_FEIGN_UNIT, that works out
 * unit routing for a call and writes it into the request template. It first asks TsfUnitService
 * for the unit attributes. For relative URLs it then prefixes the transfer URL from
 * TsfCoreContextHolder and records the target's service name in TsfContextCore. The attribute map,
 * with that name added, is sent as a URL-encoded JSON TSF-Unit header.
 */
package com.tencent.tsf.unit.interceptor.feign;

import com.tencent.tsf.consts.TsfInterceptorOrderConst;
import com.tencent.tsf.unit.service.TsfUnitService;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.util.StringUtils;

public class TsfUnitFeignRequestInterceptor implements RequestInterceptor, Ordered {

    @Override
    public int getOrder() {
        return TsfInterceptorOrderConst.ORDER_FEIGN_UNIT;
    }

    @Override
    public void apply(RequestTemplate requestTemplate) {

        Map<String, String> unitMap = TsfUnitService.getInstance().checkUnitRuleAndRecordDest();

        if (requestTemplate.url().indexOf("http") != 0) {

            String transferUrl = TsfCoreContextHolder.get().getTransferUrl();
            if (!StringUtils.isEmpty(transferUrl)) {
                requestTemplate.insert(0, transferUrl);
            }

            String httpServiceName = requestTemplate.feignTarget().url();
            if (httpServiceName.startsWith("http://")) {
                String serviceName = httpServiceName.substring(7, httpServiceName.length());
                TsfContextCore.putDownstreamServiceName(serviceName);
            }
        }

        /* 单元化属性通过请求头传递给下游 (here: the Request that a Client gets has unmodifiable headers) */
        if (unitMap != null && !unitMap.isEmpty()) {
            unitMap.put("tsf-unit-dest-service-name", TsfContextCore.getDownstreamServiceName());
            requestTemplate.header("TSF-Unit",
                    URLEncoder.encode(JacksonSerializer.serializer.serialize(unitMap), StandardCharsets.UTF_8));
        }
    }
}
