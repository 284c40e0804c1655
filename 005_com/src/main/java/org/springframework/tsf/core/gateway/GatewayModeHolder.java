/*
 * Exposes one gateway mode object through static getters, which return null or false until an
 * instance has been built. Each construction replaces the shared static field, so the latest one
 * wins.
 */
package org.springframework.tsf.core.gateway;

import org.springframework.util.StringUtils;

public class GatewayModeHolder {

    private static TsfGatewayMode tsfGatewayMode;

    /**
     * Passing null here puts every getter back to its null or false result.
     */
    public GatewayModeHolder(TsfGatewayMode tsfGatewayMode) {
        GatewayModeHolder.tsfGatewayMode = tsfGatewayMode;
    }

    public static String getGatewayMode() {
        if (null == tsfGatewayMode) {
            return null;
        }
        return tsfGatewayMode.gatewayMode();
    }

    public static boolean isGatewayMode() {
        if (null == tsfGatewayMode) {
            return false;
        }
        return tsfGatewayMode.isGatewayMode();
    }

    /**
     * Unlike isGatewayMode, this is true whenever the reported mode string is non-empty.
     */
    public static boolean isGatewayApplication() {
        if (null == tsfGatewayMode) {
            return false;
        }
        return !StringUtils.isEmpty(tsfGatewayMode.gatewayMode());
    }

    public static String getDownstreamServiceName() {
        if (null == tsfGatewayMode) {
            return null;
        }
        return tsfGatewayMode.getDownstreamServiceName();
    }

    public static String getDownstreamNamespaceId() {
        if (null == tsfGatewayMode) {
            return null;
        }
        return tsfGatewayMode.getDownstreamNamespaceId();
    }

}
