/*
 * Result codes and status strings for CMQ span tagging: code 0 means success; also a key name for
 * a message body.
 */
package com.tencent.tsf.sleuth.instrument.cmq;

public class CMQConstant {
    public static final int CMQ_SUCCESS_CODE = 0;

    public static final int CMQ_ERROR_CODE = -1;

    public static final String RESULT_SUCCESS = "success";

    public static final String RESULT_FAILED = "error";

    public static final String CMQ_BODY_KEY = "cmqbody";
}
