package com.tencent.tsf.gateway.scg.filter;

import com.tencent.tsf.femas.adaptor.tsf.util.TagUtils;
import com.tencent.tsf.femas.common.util.CollectionUtil;
import com.tencent.tsf.gateway.core.constant.TsfGatewayFilterOrderConstants;
import com.tencent.tsf.gateway.scg.AbstractTsfGlobalFilter;
import com.tencent.tsf.unit.core.TencentUnitContext;
import com.tencent.tsf.unit.core.TencentUnitManager;
import com.tencent.tsf.unit.core.model.UnitTagPosition;
import com.tencent.tsf.unit.model.proxy.TsfUnitProxyInfo;
import com.tencent.tsf.unit.utils.SpringCloudUnitUtils;

import java.util.Map;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * tsf网关Unit逻辑
 *
 */
public class TsfGatewayUnitFilter extends AbstractTsfGlobalFilter {
    @Override
    public int getOrder() {
        return TsfGatewayFilterOrderConstants.SCG_UNIT_ORDER;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        return (boolean) exchange
            .getAttributeOrDefault("tsf_gateway_filter_chain", true);
    }

    @Override
    public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        ServerHttpRequest servletRequest = exchange.getRequest();
        HttpHeaders headers = servletRequest.getHeaders();
        // Both headers are read before the enable check, but they are used only when unit routing
        // is enabled.
        String strUnitInfo = headers.getFirst("TSF-Unit");
        String routerCid = headers.getFirst(TencentUnitManager.getRouterIdentifierHeader());
        //tencentUnits未配置，不走TencentUnit判断
        if (TencentUnitManager.isEnable()) {
            // The context is cleared before gray tags are collected, so it holds only this
            // request's headers.
            TencentUnitContext.removeAll();//清空TencentUnitContext的所有数据
            for (String unitHeaderKey : TencentUnitManager.getGrayUnitHeaderKey()) {
                // Every configured key is recorded. A key that is absent from the request is
                // passed as null.
                TencentUnitContext.putGrayUserTag(UnitTagPosition.HEADER.name(), unitHeaderKey,
                    headers.getFirst(unitHeaderKey));
            }
            //反序列化从请求中获取的单元信息
            Map<String, String> unitTags = TagUtils.deserializeUnitAttr(strUnitInfo);
            String path = exchange.getRequest().getURI().getPath();

            TsfUnitProxyInfo tsfUnitProxyInfo;
            //TSF-Unit标签不存在，通过cid查找单元代理信息
            if (CollectionUtil.isEmpty(unitTags)) {
                tsfUnitProxyInfo = SpringCloudUnitUtils.getProxyInfoFromCid(routerCid, path);
            } else {
                tsfUnitProxyInfo = SpringCloudUnitUtils.getProxyInfoFromUnitHeader(unitTags, path);
            }
            // The attribute is set only when unit routing is enabled. Otherwise it is never
            // written.
            if (tsfUnitProxyInfo != null) {
                exchange.getAttributes().put("tsf_gateway_unit_proxy_info", tsfUnitProxyInfo);
            }
        }
        return chain.filter(exchange);
    }
}
