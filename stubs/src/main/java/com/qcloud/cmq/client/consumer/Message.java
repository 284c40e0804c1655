/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): a received message, with the span a
 * tracing interceptor joined it to.
 */
package com.qcloud.cmq.client.consumer;

import brave.Span;

public class Message {

    private final long messageId;
    private final long receiptHandle;
    private final String data;
    private Span span;

    public Message(long messageId, long receiptHandle, String data) {
        this.messageId = messageId;
        this.receiptHandle = receiptHandle;
        this.data = data;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getReceiptHandle() {
        return receiptHandle;
    }

    public String getData() {
        return data;
    }

    public Span getSpan() {
        return span;
    }

    public void setSpan(Span span) {
        this.span = span;
    }
}
