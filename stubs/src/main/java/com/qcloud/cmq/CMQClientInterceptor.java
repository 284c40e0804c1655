/*
 * Stand-in for the CMQ HTTP client (com.qcloud.cmq): an interceptor each queue request runs through;
 * it passes the request on with the chain.
 */
package com.qcloud.cmq;

import java.util.List;

public interface CMQClientInterceptor {

    /**
     * Returns the message id.
     */
    String sendMessage(String queueName, String msgBody, Chain chain);

    List<Message> batchReceiveMessage(String queueName, int numOfMsg, Chain chain);

    /**
     * The rest of the interceptors, then the server.
     */
    interface Chain {

        String sendMessage(String queueName, String msgBody);

        List<Message> batchReceiveMessage(String queueName, int numOfMsg);
    }
}
