/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): sends messages to a queue of the
 * in-memory server (CmqQueues), through the interceptors it was made with.
 */
package com.qcloud.cmq.client.producer;

import com.qcloud.cmq.client.client.CMQClientInterceptor;
import com.qcloud.cmq.client.netty.RemoteException;

import java.util.List;

public class Producer {

    private final ProducerImpl producer;

    public Producer(List<CMQClientInterceptor> interceptors) {
        this.producer = new ProducerImpl(interceptors);
    }

    public SendResult send(String queueName, String msgBody) throws RemoteException, InterruptedException {
        return producer.send(queueName, msgBody);
    }
}
