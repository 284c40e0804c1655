/*
 * Turns an enum constant's name into a camel-case code, one capitalised word per
 * underscore-separated part.
 */
package com.tencent.tsf.gateway.core.util;

/**
 * Error codes from enum constants: GATEWAY_BAD_REQUEST gives GatewayBadRequest.
 */
public class EnumUtil {

    public static String errorToCode(Enum<?> error) {
        StringBuilder code = new StringBuilder();
        // For GATEWAY_AUTH_FAILED the parts are gateway, auth and failed, which give
        // GatewayAuthFailed. Empty parts from doubled underscores are skipped.
        for (String part : error.name().toLowerCase().split("_")) {
            if (!part.isEmpty()) {
                code.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return code.toString();
    }
}
