/*
 * Applies unit routing to outgoing Feign requests when unit mode is enabled. The service name is
 * the host of the Feign target URL; it is recorded in the unit context, and if that context then
 * holds a cloud-space gateway route tag, the request is re-targeted to the gateway's service name
 * with the original scheme.
 */
package com.tencent.tsf.instrumentation.feign;

import com.tencent.tsf.unit.core.TencentUnitContext;
import com.tencent.tsf.unit.core.TencentUnitManager;
import com.tencent.tsf.unit.core.model.UnitArch;
import com.tencent.tsf.unit.utils.SpringCloudUnitUtils;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.net.URI;

import org.springframework.core.Ordered;

/**
 * Feign 单元化请求拦截器
 *
 */
public class TsfUnitFeignRequestInterceptor implements RequestInterceptor, Ordered {

    /**
     * Exposed through Ordered so this interceptor can be sorted relative to others.
     */
    public int getOrder() {
        return 10;
    }

    @Override
    public void apply(RequestTemplate requestTemplate) {
        if (TencentUnitManager.isEnable()) {
            String httpServiceName = requestTemplate.feignTarget().url();
            URI uri = URI.create(httpServiceName);
            String serviceName = uri.getHost();

            // 记录上下文
            SpringCloudUnitUtils.preRequestRecordUnitContext(serviceName);

            // 跨空间调用的话，需要转网关
            if (TencentUnitContext.containRouteTag("CloudSpaceRouteGateway")) {
                UnitArch.Gateway gateway = (UnitArch.Gateway)TencentUnitContext
                        .getObjectRouteTag("CloudSpaceRouteGateway");
                requestTemplate.target(uri.getScheme() + "://" + gateway.getServiceName());
            }
        }
    }
}
