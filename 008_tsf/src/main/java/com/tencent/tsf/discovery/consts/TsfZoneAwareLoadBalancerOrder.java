/*
 * Holds four integer constants, 100 to 400 in steps of 100, naming load-balancer stages.
 */
package com.tencent.tsf.discovery.consts;

public class TsfZoneAwareLoadBalancerOrder {

    public static final int LANE = 100;

    public static final int CIRCUIT_BREAKER = 200;

    public static final int ROUTE = 300;

    public static final int WARMUP = 400;

}
