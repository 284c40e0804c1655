/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): how a request is sent.
 */
package com.qcloud.cmq.client.netty;

public enum CommunicationMode {
    SYNC,
    ASYNC,
    ONEWAY
}
