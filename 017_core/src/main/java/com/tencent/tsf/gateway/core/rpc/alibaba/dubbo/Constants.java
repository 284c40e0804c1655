/*
 * Names the Dubbo RPC type and the message used when a call returns nothing.
 */
package com.tencent.tsf.gateway.core.rpc.alibaba.dubbo;

public class Constants {
    /**
     * dubbo rpc 结果为空
     */
    public static final String DUBBO_RPC_RESULT_EMPTY = "dubbo has not return value!";
    /**
     * rpc类型为dubbo
     */
    public static final String DUBBO = "dubbo";
}
