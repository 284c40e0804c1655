/*
 * Stand-in for the task-schedule worker client (com.tencent.cloud.task). The scheduling server that
 * assigns tasks to workers can't be had here, so this client only takes its configuration, says
 * what it got, and ends when stopped.
 */
package com.tencent.cloud.task.worker;

import com.tencent.cloud.task.worker.config.ClientConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskScheduleClient {

    private static final Logger LOG = LoggerFactory.getLogger(TaskScheduleClient.class);

    private static ClientConfig running;

    public static synchronized void init(ClientConfig config) {
        running = config;
        LOG.info("task schedule client started: " + config);
    }

    public static synchronized void stop() {
        if (running != null) {
            LOG.info("task schedule client stopped: " + running);
            running = null;
        }
    }
}
