/*
 * Stand-in for the CMQ HTTP client (com.qcloud.cmq): one queue of the in-memory server (CmqQueues);
 * sends and receives run through the account's interceptors in order.
 */
package com.qcloud.cmq;

import com.tencent.tsf.stubs.cmq.CmqQueues;

import java.util.ArrayList;
import java.util.List;

public class Queue {

    private final String queueName;
    private final List<CMQClientInterceptor> interceptors;

    Queue(String queueName, List<CMQClientInterceptor> interceptors) {
        this.queueName = queueName;
        this.interceptors = interceptors;
    }

    /**
     * Returns the message id.
     */
    public String sendMessage(String msgBody) {
        return new InterceptorChain(0).sendMessage(queueName, msgBody);
    }

    /**
     * Up to numOfMsg messages, oldest first; none when the queue is empty.
     */
    public List<Message> batchReceiveMessage(int numOfMsg) {
        return new InterceptorChain(0).batchReceiveMessage(queueName, numOfMsg);
    }

    /**
     * False when no received message has this receipt handle.
     */
    public boolean deleteMessage(String receiptHandle) {
        return CmqQueues.delete(Long.parseLong(receiptHandle));
    }

    private class InterceptorChain implements CMQClientInterceptor.Chain {

        private final int index;

        InterceptorChain(int index) {
            this.index = index;
        }

        @Override
        public String sendMessage(String queueName, String msgBody) {
            if (index < interceptors.size()) {
                return interceptors.get(index).sendMessage(queueName, msgBody, new InterceptorChain(index + 1));
            }
            return String.valueOf(CmqQueues.put(queueName, msgBody));
        }

        @Override
        public List<Message> batchReceiveMessage(String queueName, int numOfMsg) {
            if (index < interceptors.size()) {
                return interceptors.get(index).batchReceiveMessage(queueName, numOfMsg, new InterceptorChain(index + 1));
            }
            List<Message> messages = new ArrayList<>();
            CmqQueues.Received received;
            while (messages.size() < numOfMsg && (received = CmqQueues.take(queueName)) != null) {
                Message message = new Message();
                message.msgId = String.valueOf(received.msgId);
                message.receiptHandle = String.valueOf(received.receiptHandle);
                message.msgBody = received.body;
                messages.add(message);
            }
            return messages;
        }
    }
}
