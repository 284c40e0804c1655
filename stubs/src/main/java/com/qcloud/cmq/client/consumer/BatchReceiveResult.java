/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): the answer to a batch receive.
 */
package com.qcloud.cmq.client.consumer;

import java.util.List;

public class BatchReceiveResult {

    private final int returnCode;
    private final long requestId;
    private final String errorMessage;
    private final List<Message> messageList;

    public BatchReceiveResult(int returnCode, long requestId, String errorMessage, List<Message> messageList) {
        this.returnCode = returnCode;
        this.requestId = requestId;
        this.errorMessage = errorMessage;
        this.messageList = messageList;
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

    public List<Message> getMessageList() {
        return messageList;
    }
}
