/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): gets the result of an ASYNC batch receive.
 */
package com.qcloud.cmq.client.consumer;

public interface BatchReceiveCallback {

    void onSuccess(BatchReceiveResult receiveResult);

    void onException(Throwable e);
}
