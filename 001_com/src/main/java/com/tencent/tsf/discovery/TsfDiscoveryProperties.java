package com.tencent.tsf.discovery;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.tsf.core.util.TsfInetUtils;

/**
 * How the service registers with Consul and watches the services it calls. The TSF platform hands
 * the token and the instance id in as {@code tsf_token} and {@code tsf_instance_id}; the
 * {@code tsf.discovery.*} keys, where set, take precedence.
 */
@ConfigurationProperties("tsf.discovery")
public class TsfDiscoveryProperties extends TsfCommonDiscoveryProperties {

    /**
     * Name to register under; spring.application.name when empty.
     */
    private String serviceName;

    /**
     * Id of this instance; when empty, one is made from the application name and port.
     */
    @Value("${tsf_instance_id:}")
    private String instanceId;

    /**
     * Address registered for this instance; the first non-loopback address by default.
     */
    private String ipAddress;

    /**
     * Whether a failed registration stops the start-up.
     */
    private boolean failFast = true;

    /**
     * Threads that run the service-change callbacks.
     */
    private int callbackPoolSize = 5;

    /**
     * Milliseconds after start-up before the service-change watches begin.
     */
    private long callbackInitialDelay = 0;

    /**
     * Milliseconds a service-change watch waits after a failed query.
     */
    private long callbackErrorDelay = 30000;

    public TsfDiscoveryProperties(TsfInetUtils inetUtils) {
        this.ipAddress = inetUtils.findFirstNonLoopbackHostInfo().getIpAddress();
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean isFailFast() {
        return failFast;
    }

    public void setFailFast(boolean failFast) {
        this.failFast = failFast;
    }

    public int getCallbackPoolSize() {
        return callbackPoolSize;
    }

    public void setCallbackPoolSize(int callbackPoolSize) {
        this.callbackPoolSize = callbackPoolSize;
    }

    public long getCallbackInitialDelay() {
        return callbackInitialDelay;
    }

    public void setCallbackInitialDelay(long callbackInitialDelay) {
        this.callbackInitialDelay = callbackInitialDelay;
    }

    public long getCallbackErrorDelay() {
        return callbackErrorDelay;
    }

    public void setCallbackErrorDelay(long callbackErrorDelay) {
        this.callbackErrorDelay = callbackErrorDelay;
    }
}
