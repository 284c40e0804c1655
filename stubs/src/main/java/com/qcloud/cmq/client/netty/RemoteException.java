/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): a failed call to the CMQ server.
 */
package com.qcloud.cmq.client.netty;

public class RemoteException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteException(String message) {
        super(message);
    }
}
