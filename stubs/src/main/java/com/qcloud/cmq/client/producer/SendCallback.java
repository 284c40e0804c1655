/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): the callback type of an ASYNC request.
 */
package com.qcloud.cmq.client.producer;

public interface SendCallback {
}
