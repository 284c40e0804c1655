/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): builds the producer's requests and runs
 * them through the interceptors to the server.
 */
package com.qcloud.cmq.client.producer;

import com.google.protobuf.ByteString;
import com.qcloud.cmq.client.client.CMQClientInterceptor;
import com.qcloud.cmq.client.client.InterceptorChain;
import com.qcloud.cmq.client.netty.CommunicationMode;
import com.qcloud.cmq.client.netty.RemoteException;
import com.qcloud.cmq.client.protocol.Cmq;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class ProducerImpl {

    private static final long TIMEOUT_MILLIS = 3000;

    private final List<CMQClientInterceptor> interceptors;

    ProducerImpl(List<CMQClientInterceptor> interceptors) {
        this.interceptors = interceptors;
    }

    SendResult send(String queueName, String msgBody) throws RemoteException, InterruptedException {
        Cmq.CMQProto request = Cmq.CMQProto.newBuilder().setTcpSendMsg(Cmq.cmq_tcp_send_msg.newBuilder()
                .setQueueName(queueName).setMsgBody(ByteString.copyFrom(msgBody, StandardCharsets.UTF_8))).build();
        return new InterceptorChain(interceptors).sendMessage(Collections.emptyList(), request, TIMEOUT_MILLIS,
                CommunicationMode.SYNC, null, 0, this);
    }
}
