package com.tencent.tsf.gateway.core.rpc;

/**
 * Result codes of an rpc call made by the gateway.
 */
public enum RpcInvokeResultEnum {

    SUCCESS(200, "success");

    private final int code;
    private final String msg;

    RpcInvokeResultEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
