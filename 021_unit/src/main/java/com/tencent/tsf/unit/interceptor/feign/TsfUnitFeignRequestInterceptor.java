package com.tencent.tsf.unit.interceptor.feign;

import com.tencent.tsf.unit.context.TsfUnitContextHolder;
import com.tencent.tsf.unit.service.TsfUnitService;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.util.StringUtils;

public class TsfUnitFeignRequestInterceptor implements RequestInterceptor, Ordered {

    @Override
    public int getOrder() {
        // Lower values run earlier among ordered interceptors.
        return 10;
    }

    @Override
    public void apply(RequestTemplate requestTemplate) {

        Map<String, String> unitMap = TsfUnitService.getInstance().checkUnitRuleAndRecordDest();
        // Set even when null. The client wrapper reads this value, skips a null or empty map and
        // always clears it.
        TsfUnitContextHolder.TSF_UNIT_REQ_ATTR_MAP_THREADLOCAL.set(unitMap);

        // Only URLs that do not start with "http" get the transfer prefix.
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
    }
}
