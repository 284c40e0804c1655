/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): an interceptor the producer and consumer
 * run each request through; it passes the request on with the chain.
 */
package com.qcloud.cmq.client.client;

import com.qcloud.cmq.client.consumer.BatchDeleteCallback;
import com.qcloud.cmq.client.consumer.BatchDeleteResult;
import com.qcloud.cmq.client.consumer.BatchReceiveCallback;
import com.qcloud.cmq.client.consumer.BatchReceiveResult;
import com.qcloud.cmq.client.consumer.DeleteCallback;
import com.qcloud.cmq.client.consumer.DeleteResult;
import com.qcloud.cmq.client.consumer.ReceiveCallback;
import com.qcloud.cmq.client.consumer.ReceiveResult;
import com.qcloud.cmq.client.netty.CommunicationMode;
import com.qcloud.cmq.client.netty.RemoteException;
import com.qcloud.cmq.client.producer.BatchPublishCallback;
import com.qcloud.cmq.client.producer.BatchPublishResult;
import com.qcloud.cmq.client.producer.BatchSendCallback;
import com.qcloud.cmq.client.producer.BatchSendResult;
import com.qcloud.cmq.client.producer.ProducerImpl;
import com.qcloud.cmq.client.producer.PublishCallback;
import com.qcloud.cmq.client.producer.PublishResult;
import com.qcloud.cmq.client.producer.SendCallback;
import com.qcloud.cmq.client.producer.SendResult;
import com.qcloud.cmq.client.protocol.Cmq;

import java.util.List;

public interface CMQClientInterceptor {

    SendResult sendIntercept(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            SendCallback sendCallback, int startIdx, ProducerImpl producer, Chain chain) throws RemoteException, InterruptedException;

    BatchSendResult batchSendIntercept(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            BatchSendCallback batchSendCallback, int startIdx, ProducerImpl producer, Chain chain) throws RemoteException, InterruptedException;

    PublishResult publishIntercept(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            PublishCallback publishCallback, int startIdx, ProducerImpl producer, Chain chain) throws RemoteException, InterruptedException;

    BatchPublishResult batchPublishIntercept(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            BatchPublishCallback batchPublishCallback, int startIdx, ProducerImpl producer, Chain chain) throws RemoteException, InterruptedException;

    ReceiveResult receiveIntercept(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            ReceiveCallback receiveCallback, Chain chain) throws RemoteException, InterruptedException;

    BatchReceiveResult batchReceiveIntercept(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            BatchReceiveCallback batchReceiveCallback, Chain chain) throws RemoteException, InterruptedException;

    DeleteResult deleteIntercept(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            DeleteCallback deleteCallback, Chain chain) throws RemoteException, InterruptedException;

    BatchDeleteResult batchDeleteIntercept(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            BatchDeleteCallback batchDeleteCallback, Chain chain) throws RemoteException, InterruptedException;

    /**
     * The rest of the interceptors, then the server.
     */
    interface Chain {

        SendResult sendMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
                SendCallback sendCallback, int startIdx, ProducerImpl producer) throws RemoteException, InterruptedException;

        BatchSendResult batchSendMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
                BatchSendCallback batchSendCallback, int startIdx, ProducerImpl producer) throws RemoteException, InterruptedException;

        PublishResult publishMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
                PublishCallback publishCallback, int startIdx, ProducerImpl producer) throws RemoteException, InterruptedException;

        BatchPublishResult batchPublishMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
                BatchPublishCallback batchPublishCallback, int startIdx, ProducerImpl producer) throws RemoteException, InterruptedException;

        ReceiveResult receiveMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
                ReceiveCallback receiveCallback) throws RemoteException, InterruptedException;

        BatchReceiveResult batchReceiveMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
                BatchReceiveCallback batchReceiveCallback) throws RemoteException, InterruptedException;

        DeleteResult deleteMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
                DeleteCallback deleteCallback) throws RemoteException, InterruptedException;

        BatchDeleteResult batchDeleteMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
                BatchDeleteCallback batchDeleteCallback) throws RemoteException, InterruptedException;
    }
}
