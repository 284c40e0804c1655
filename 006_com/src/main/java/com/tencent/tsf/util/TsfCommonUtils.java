/*
 * Reports whether the gateway engine class is on the classpath, checked once at class load.
 */
package com.tencent.tsf.util;

import org.springframework.util.ClassUtils;

public class TsfCommonUtils {

    private static final boolean isGateway = ClassUtils.isPresent("com.tencent.tsf.gateway.core.GatewayEngine", null);

    public static boolean isGateway() {
        return isGateway;
    }

}
