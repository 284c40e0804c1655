/*
 * Stand-in for the CMQ HTTP client (com.qcloud.cmq): the account at the configured endpoint, whose
 * queues are those of the in-memory server (CmqQueues).
 */
package com.qcloud.cmq;

import com.qcloud.cmq.entity.CmqConfig;

import java.util.List;

public class Account {

    private final List<CMQClientInterceptor> interceptors;

    public Account(CmqConfig cmqConfig, List<CMQClientInterceptor> interceptors) {
        this.interceptors = interceptors;
    }

    public Queue getQueue(String queueName) {
        return new Queue(queueName, interceptors);
    }
}
