/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): the server's answer, 0 when it succeeded.
 */
package com.qcloud.cmq.client.producer;

public class SendResult {

    private final int returnCode;

    public SendResult(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
