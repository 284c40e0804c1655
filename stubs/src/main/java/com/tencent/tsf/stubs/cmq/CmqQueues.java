/*
 * Stand-in for the CMQ server: named queues kept in this JVM's memory, shared by the CMQ TCP and HTTP
 * client stand-ins. A topic delivers to the queue of the same name. A received message is held
 * under a new receipt handle until it is deleted.
 */
package com.tencent.tsf.stubs.cmq;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class CmqQueues {

    private static final Map<String, Queue<Received>> QUEUES = new ConcurrentHashMap<>();
    private static final Map<Long, Received> RECEIVED = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    private CmqQueues() {
    }

    /**
     * Returns the new message's id.
     */
    public static long put(String queueName, String body) {
        long msgId = IDS.incrementAndGet();
        QUEUES.computeIfAbsent(queueName, k -> new ConcurrentLinkedQueue<>()).add(new Received(msgId, 0, body));
        return msgId;
    }

    /**
     * The oldest message of the queue, or null when it has none.
     */
    public static Received take(String queueName) {
        Received message = QUEUES.computeIfAbsent(queueName, k -> new ConcurrentLinkedQueue<>()).poll();
        if (message == null) {
            return null;
        }
        Received received = new Received(message.msgId, IDS.incrementAndGet(), message.body);
        RECEIVED.put(received.receiptHandle, received);
        return received;
    }

    /**
     * False when no received message has this receipt handle.
     */
    public static boolean delete(long receiptHandle) {
        return RECEIVED.remove(receiptHandle) != null;
    }

    public static final class Received {
        public final long msgId;
        public final long receiptHandle;
        public final String body;

        Received(long msgId, long receiptHandle, String body) {
            this.msgId = msgId;
            this.receiptHandle = receiptHandle;
            this.body = body;
        }
    }
}
