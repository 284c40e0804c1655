package com.tencent.tsf.gateway.core.rpc;

/**
 * rpc调用结果wrap
 *
 */
public class RpcResultWrap {

    /**
     * rpc调用成功-wrap结果
     *
     * @param code    状态码
     * @param message 描述
     * @param body    原始结果
     * @return 包装后的结果
     */
    public static DefaultResponseEntity success(final int code, final String message, final Object body) {
        // Pass-through: code, message and body are handed unchanged to DefaultResponseEntity.
        return DefaultResponseEntity.success(code, message, body);
    }

    /**
     * rpc调用失败-wrap结果
     *
     * @param code    状态码
     * @param message 原因描述
     * @param body    原始结果
     * @return 包装后的结果
     */
    public static DefaultResponseEntity error(final int code, final String message, final Object body) {
        return DefaultResponseEntity.error(code, message, body);
    }
}
