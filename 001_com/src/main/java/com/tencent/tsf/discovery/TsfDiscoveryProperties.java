package com.tencent.tsf.discovery;

import java.util.HashMap;
import java.util.Map;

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

    /**
     * Whether a Ribbon server list asks Consul for passing instances only.
     */
    private boolean queryPassing = true;

    /**
     * Whether a Ribbon server list keeps serving the instances it saved last when Consul has none
     * passing.
     */
    private boolean zeroInstanceProtect = true;

    /**
     * Milliseconds a Ribbon server list waits for a connection to an instance it serves from its
     * saved copy.
     */
    private int testConnectivityTimeout = 1000;

    /**
     * Metadata key that holds the zone of an instance.
     */
    private String defaultZoneMetadataName = "zone";

    /**
     * Datacenter a Ribbon server list asks Consul in, by service; the agent's own for the others.
     */
    private Map<String, String> datacenters = new HashMap<>();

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

    public boolean isQueryPassing() {
        return queryPassing;
    }

    public void setQueryPassing(boolean queryPassing) {
        this.queryPassing = queryPassing;
    }

    public boolean isZeroInstanceProtect() {
        return zeroInstanceProtect;
    }

    public void setZeroInstanceProtect(boolean zeroInstanceProtect) {
        this.zeroInstanceProtect = zeroInstanceProtect;
    }

    public int getTestConnectivityTimeout() {
        return testConnectivityTimeout;
    }

    public void setTestConnectivityTimeout(int testConnectivityTimeout) {
        this.testConnectivityTimeout = testConnectivityTimeout;
    }

    public String getDefaultZoneMetadataName() {
        return defaultZoneMetadataName;
    }

    public void setDefaultZoneMetadataName(String defaultZoneMetadataName) {
        this.defaultZoneMetadataName = defaultZoneMetadataName;
    }

    /**
     * The Consul tag a Ribbon server list asks for: none, the instances are told apart by metadata.
     */
    public String getQueryTagForService(String serviceId) {
        return null;
    }

    public Map<String, String> getDatacenters() {
        return datacenters;
    }

    public void setDatacenters(Map<String, String> datacenters) {
        this.datacenters = datacenters;
    }
}
