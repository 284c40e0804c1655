/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): receives and deletes messages of a queue
 * of the in-memory server (CmqQueues), through the interceptors it was made with.
 */
package com.qcloud.cmq.client.consumer;

import com.qcloud.cmq.client.client.CMQClientInterceptor;
import com.qcloud.cmq.client.client.InterceptorChain;
import com.qcloud.cmq.client.netty.CommunicationMode;
import com.qcloud.cmq.client.netty.RemoteException;
import com.qcloud.cmq.client.protocol.Cmq;

import java.util.Collections;
import java.util.List;

public class Consumer {

    private static final long TIMEOUT_MILLIS = 3000;

    private final List<CMQClientInterceptor> interceptors;

    public Consumer(List<CMQClientInterceptor> interceptors) {
        this.interceptors = interceptors;
    }

    /**
     * Return code 0 and the oldest message of the queue, or -1 when it has none.
     */
    public ReceiveResult receiveMsg(String queueName) throws RemoteException, InterruptedException {
        Cmq.CMQProto request = Cmq.CMQProto.newBuilder().setTcpPullMsg(new Cmq.cmq_tcp_pull_msg(queueName)).build();
        return new InterceptorChain(interceptors).receiveMessage(Collections.emptyList(), request, TIMEOUT_MILLIS,
                CommunicationMode.SYNC, null);
    }

    public DeleteResult deleteMsg(String queueName, long receiptHandle) throws RemoteException, InterruptedException {
        Cmq.CMQProto request = Cmq.CMQProto.newBuilder().setTcpDeleteMsg(new Cmq.cmq_tcp_delete_msg(queueName, receiptHandle)).build();
        return new InterceptorChain(interceptors).deleteMessage(Collections.emptyList(), request, TIMEOUT_MILLIS,
                CommunicationMode.SYNC, null);
    }
}
