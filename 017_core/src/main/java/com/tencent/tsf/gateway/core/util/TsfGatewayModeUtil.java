package com.tencent.tsf.gateway.core.util;

/**
 * The gateway mode's utility bean; its configuration creates it, nothing calls it yet.
 */
public class TsfGatewayModeUtil {
}
