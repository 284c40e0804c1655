/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): the answer to a receive.
 */
package com.qcloud.cmq.client.consumer;

public class ReceiveResult {

    private final int returnCode;
    private final long requestId;
    private final String errorMessage;
    private final Message message;

    public ReceiveResult(int returnCode, long requestId, String errorMessage, Message message) {
        this.returnCode = returnCode;
        this.requestId = requestId;
        this.errorMessage = errorMessage;
        this.message = message;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public long getRequestId() {
        return requestId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Message getMessage() {
        return message;
    }
}
