/*
 * Holds the code, message and data of an answer. It is built by the constructor or by either
 * factory method and read only through the getters, which expose code, message and data as bean
 * properties.
 */
package com.tencent.tsf.gateway.core.rpc;

/**
 * JSON body of an rpc answer: code, message and the call's result as data.
 */
public class DefaultResponseEntity {

    private int code;
    private String message;
    private Object data;

    public DefaultResponseEntity(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * success and error build identical objects; only the code passed in, such as 200 for SUCCESS,
     * tells them apart.
     */
    public static DefaultResponseEntity success(int code, String message, Object data) {
        return new DefaultResponseEntity(code, message, data);
    }

    public static DefaultResponseEntity error(int code, String message, Object data) {
        return new DefaultResponseEntity(code, message, data);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
