package com.tencent.tsf.gateway.core.constant;

import org.springframework.core.Ordered;

/**
 * Orders of the unit filters: after the path rewrite (+90) and before the filter that builds the
 * request context (+100), which reads the unit proxy info they store.
 */
public class TsfGatewayFilterOrderConstants {

    public static final int ZUUL_UNIT_ORDER = Ordered.HIGHEST_PRECEDENCE + 95;

    public static final int SCG_UNIT_ORDER = Ordered.HIGHEST_PRECEDENCE + 95;
}
