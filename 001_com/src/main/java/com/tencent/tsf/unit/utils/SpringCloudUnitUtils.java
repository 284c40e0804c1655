package com.tencent.tsf.unit.utils;

import com.tencent.tsf.discovery.reactive.TsfConsulReactiveCommonDiscoveryClient;
import com.tencent.tsf.femas.adaptor.tsf.util.TagUtils;
import com.tencent.tsf.unit.core.model.UnitArch;
import com.tencent.tsf.unit.model.proxy.TsfUnitProxyInfo;
import com.tencent.tsf.unit.service.TsfUnitService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;

/**
 * Unit (cloud space) routing in Spring Cloud's terms.
 */
public class SpringCloudUnitUtils {

    private static TsfConsulReactiveCommonDiscoveryClient consulReactiveCommonDiscoveryClient;

    /**
     * The unit gateway as the one instance of its service.
     */
    public static ServiceInstance convertToServiceInstance(UnitArch.Gateway gateway) {
        return new DefaultServiceInstance(gateway.getHost() + ":" + gateway.getPort(), gateway.getServiceName(),
                gateway.getHost(), gateway.getPort(), false);
    }

    /**
     * The discovery client of a gateway's unit routing.
     */
    public static void setConsulReactiveCommonDiscoveryClient(TsfConsulReactiveCommonDiscoveryClient discoveryClient) {
        consulReactiveCommonDiscoveryClient = discoveryClient;
    }

    /**
     * At a gateway, a request with no unit header: the unit rules of the gateway's unit are matched
     * against the request's unit tags (null when the gateway's unit is not on).
     */
    public static TsfUnitProxyInfo getProxyInfoFromCid(String cid, String path) {
        return TsfUnitService.getInstance().checkUnitProxyRuleForGateway(null);
    }

    /**
     * At a gateway, a request with the unit header (TSF-Unit) another unit's call sent: its signed
     * destination (null when the gateway's unit is not on).
     */
    public static TsfUnitProxyInfo getProxyInfoFromUnitHeader(Map<String, String> unitTags, String path) {
        try {
            return TsfUnitService.getInstance().checkUnitProxyRuleForGateway(
                    URLEncoder.encode(TagUtils.serializeToJson(unitTags), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
