/*
 * Fixed order values for three interceptor chains: Feign, REST and async REST. Each chain starts
 * at 10 and steps by 10, and REST and async REST give the same stage the same value, e.g. circuit
 * breaker is 30 in both.
 */
package com.tencent.tsf.consts;

public class TsfInterceptorOrderConst {

	public static final int ORDER_FEIGN_UNIT = 10;
	public static final int ORDER_FEIGN_METADATA = 20;
	public static final int ORDER_FEIGN_ROUTE = 30;

	public static final int ORDER_REST_UNIT = 10;
	public static final int ORDER_REST_METADATA = 20;
	public static final int ORDER_REST_CIRCUIT_BREAKER = 30;
	public static final int ORDER_REST_ROUTE = 40;
	public static final int ORDER_REST_TRACING = 50;

	public static final int ORDER_ASYNC_REST_UNIT = 10;
	public static final int ORDER_ASYNC_REST_METADATA = 20;
	public static final int ORDER_ASYNC_REST_CIRCUIT_BREAKER = 30;
	public static final int ORDER_ASYNC_REST_ROUTE = 40;
	public static final int ORDER_ASYNC_REST_TRACING = 50;

}
