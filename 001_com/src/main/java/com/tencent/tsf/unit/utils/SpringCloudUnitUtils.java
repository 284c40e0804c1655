package com.tencent.tsf.unit.utils;

import com.tencent.tsf.unit.core.model.UnitArch;

import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;

/**
 * Unit (cloud space) routing in Spring Cloud's terms.
 */
public class SpringCloudUnitUtils {

    /**
     * The unit gateway as the one instance of its service.
     */
    public static ServiceInstance convertToServiceInstance(UnitArch.Gateway gateway) {
        return new DefaultServiceInstance(gateway.getHost() + ":" + gateway.getPort(), gateway.getServiceName(),
                gateway.getHost(), gateway.getPort(), false);
    }
}
