package com.tencent.tsf.util;

public class TsfCommonUtils {

    /**
     * Checked once at class initialization and cached for the JVM's lifetime.
     */
    private static final boolean isGateway = ReflectionUtils.checkClassExist("com.tencent.tsf.gateway.core.GatewayEngine");

    public static boolean isGateway() {
        return isGateway;
    }

}
