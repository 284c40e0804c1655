/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): gets the result of an ASYNC receive.
 */
package com.qcloud.cmq.client.consumer;

public interface ReceiveCallback {

    void onSuccess(ReceiveResult receiveResult);

    void onException(Throwable e);
}
