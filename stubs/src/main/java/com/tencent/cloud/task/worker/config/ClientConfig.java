/*
 * Stand-in for the task-schedule worker client's configuration (com.tencent.cloud.task): what the
 * worker registers with at the scheduling server and runs tasks with.
 */
package com.tencent.cloud.task.worker.config;

import com.tencent.cloud.task.core.consts.FaultType;
import com.tencent.cloud.task.core.consts.ThreadPoolType;
import com.tencent.cloud.task.worker.spi.ExecutableTaskFactory;

import java.util.Map;

public class ClientConfig {

    private String groupId;

    private String token;

    private String deviceId;

    private String serverIp;

    private Integer serverPort;

    private Map<String, Object> attributes;

    private ExecutableTaskFactory factory;

    private int taskWorkerThread = 200;

    private ThreadPoolType poolType;

    private FaultType faultType;

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public void setFactory(ExecutableTaskFactory factory) {
        this.factory = factory;
    }

    public void setTaskWorkerThread(int taskWorkerThread) {
        this.taskWorkerThread = taskWorkerThread;
    }

    public void setPoolType(ThreadPoolType poolType) {
        this.poolType = poolType;
    }

    public void setFaultType(FaultType faultType) {
        this.faultType = faultType;
    }

    @Override
    public String toString() {
        return "groupId=" + groupId + ", deviceId=" + deviceId + ", token=" + token
                + ", server=" + serverIp + ":" + serverPort
                + ", factory=" + (factory == null ? null : factory.getClass().getName())
                + ", taskWorkerThread=" + taskWorkerThread + ", poolType=" + poolType
                + ", faultType=" + faultType + ", attributes=" + attributes;
    }
}
