/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): runs a request through the interceptors in
 * order; past the last one it is carried out on the in-memory queues (CmqQueues) that stand in for
 * the server. ONEWAY and ASYNC requests are carried out at once; an ASYNC receive hands its result to
 * the callback.
 */
package com.qcloud.cmq.client.client;

import com.google.protobuf.ByteString;
import com.qcloud.cmq.client.consumer.BatchDeleteCallback;
import com.qcloud.cmq.client.consumer.BatchDeleteResult;
import com.qcloud.cmq.client.consumer.BatchReceiveCallback;
import com.qcloud.cmq.client.consumer.BatchReceiveResult;
import com.qcloud.cmq.client.consumer.DeleteCallback;
import com.qcloud.cmq.client.consumer.DeleteResult;
import com.qcloud.cmq.client.consumer.Message;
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
import com.tencent.tsf.stubs.cmq.CmqQueues;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class InterceptorChain implements CMQClientInterceptor.Chain {

    public static final int SUCCESS = 0;
    public static final int FAILED = -1;

    private static final AtomicLong REQUEST_IDS = new AtomicLong();

    private final List<CMQClientInterceptor> interceptors;
    private final int index;

    public InterceptorChain(List<CMQClientInterceptor> interceptors) {
        this(interceptors, 0);
    }

    private InterceptorChain(List<CMQClientInterceptor> interceptors, int index) {
        this.interceptors = interceptors;
        this.index = index;
    }

    private CMQClientInterceptor current() {
        return index < interceptors.size() ? interceptors.get(index) : null;
    }

    private InterceptorChain next() {
        return new InterceptorChain(interceptors, index + 1);
    }

    @Override
    public SendResult sendMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            SendCallback sendCallback, int startIdx, ProducerImpl producer) throws RemoteException, InterruptedException {
        if (current() != null) {
            return current().sendIntercept(clusters, request, timeoutMillis, communicationMode, sendCallback, startIdx, producer, next());
        }
        // Any communication mode is carried out at once here and gives a SUCCESS result, and
        // sendCallback is never called; the real client hands an ASYNC send's outcome to the
        // callback. The batch send, publish and batch publish below do the same with their
        // callbacks.
        CmqQueues.put(request.getTcpSendMsg().getQueueName(), request.getTcpSendMsg().getMsgBody().toStringUtf8());
        return new SendResult(SUCCESS);
    }

    @Override
    public BatchSendResult batchSendMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            BatchSendCallback batchSendCallback, int startIdx, ProducerImpl producer) throws RemoteException, InterruptedException {
        if (current() != null) {
            return current().batchSendIntercept(clusters, request, timeoutMillis, communicationMode, batchSendCallback, startIdx, producer, next());
        }
        for (ByteString body : request.getTcpBatchSendMsg().getMsgBodyList()) {
            CmqQueues.put(request.getTcpBatchSendMsg().getQueueName(), body.toStringUtf8());
        }
        return new BatchSendResult(SUCCESS);
    }

    @Override
    public PublishResult publishMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            PublishCallback publishCallback, int startIdx, ProducerImpl producer) throws RemoteException, InterruptedException {
        if (current() != null) {
            return current().publishIntercept(clusters, request, timeoutMillis, communicationMode, publishCallback, startIdx, producer, next());
        }
        // A published message goes into the in-memory queue keyed by the topic name, so only a
        // receive on that same name gets it; with the real service a topic message reaches the
        // queues subscribed to the topic.
        CmqQueues.put(request.getTcpPublishMsg().getTopicName(), request.getTcpPublishMsg().getMsgBody().toStringUtf8());
        return new PublishResult(SUCCESS);
    }

    @Override
    public BatchPublishResult batchPublishMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            BatchPublishCallback batchPublishCallback, int startIdx, ProducerImpl producer) throws RemoteException, InterruptedException {
        if (current() != null) {
            return current().batchPublishIntercept(clusters, request, timeoutMillis, communicationMode, batchPublishCallback, startIdx, producer, next());
        }
        for (ByteString body : request.getTcpBatchPublishMsg().getMsgBodyList()) {
            CmqQueues.put(request.getTcpBatchPublishMsg().getTopicName(), body.toStringUtf8());
        }
        return new BatchPublishResult(SUCCESS);
    }

    @Override
    public ReceiveResult receiveMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            ReceiveCallback receiveCallback) throws RemoteException, InterruptedException {
        if (current() != null) {
            return current().receiveIntercept(clusters, request, timeoutMillis, communicationMode, receiveCallback, next());
        }
        CmqQueues.Received received = CmqQueues.take(request.getTcpPullMsg().getQueueName());
        ReceiveResult result = received == null
                ? new ReceiveResult(FAILED, REQUEST_IDS.incrementAndGet(), "no message", null)
                : new ReceiveResult(SUCCESS, REQUEST_IDS.incrementAndGet(), "", new Message(received.msgId, received.receiptHandle, received.body));
        if (communicationMode == CommunicationMode.ASYNC) {
            receiveCallback.onSuccess(result);
            return null;
        }
        return result;
    }

    @Override
    public BatchReceiveResult batchReceiveMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            BatchReceiveCallback batchReceiveCallback) throws RemoteException, InterruptedException {
        if (current() != null) {
            return current().batchReceiveIntercept(clusters, request, timeoutMillis, communicationMode, batchReceiveCallback, next());
        }
        List<Message> messages = new ArrayList<>();
        CmqQueues.Received received;
        while (messages.size() < request.getTcpBatchPullMsg().getNum()
                && (received = CmqQueues.take(request.getTcpBatchPullMsg().getQueueName())) != null) {
            messages.add(new Message(received.msgId, received.receiptHandle, received.body));
        }
        BatchReceiveResult result = new BatchReceiveResult(messages.isEmpty() ? FAILED : SUCCESS, REQUEST_IDS.incrementAndGet(),
                messages.isEmpty() ? "no message" : "", messages);
        if (communicationMode == CommunicationMode.ASYNC) {
            batchReceiveCallback.onSuccess(result);
            return null;
        }
        return result;
    }

    @Override
    public DeleteResult deleteMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            DeleteCallback deleteCallback) throws RemoteException, InterruptedException {
        if (current() != null) {
            return current().deleteIntercept(clusters, request, timeoutMillis, communicationMode, deleteCallback, next());
        }
        return new DeleteResult(CmqQueues.delete(request.getTcpDeleteMsg().getReceiptHandle()) ? SUCCESS : FAILED);
    }

    @Override
    public BatchDeleteResult batchDeleteMessage(List<String> clusters, Cmq.CMQProto request, long timeoutMillis, CommunicationMode communicationMode,
            BatchDeleteCallback batchDeleteCallback) throws RemoteException, InterruptedException {
        if (current() != null) {
            return current().batchDeleteIntercept(clusters, request, timeoutMillis, communicationMode, batchDeleteCallback, next());
        }
        boolean all = true;
        for (Long receiptHandle : request.getTcpBatchDeleteMsg().getReceiptHandleList()) {
            all &= CmqQueues.delete(receiptHandle);
        }
        return new BatchDeleteResult(all ? SUCCESS : FAILED);
    }
}
