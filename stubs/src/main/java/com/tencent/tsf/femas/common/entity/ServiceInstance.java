package com.tencent.tsf.femas.common.entity;

/*
 * Stand-in for the femas framework's ServiceInstance (femas-common): one instance of a service, its
 * address and metadata.
 */

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ServiceInstance {

    private String id;

    private Service service;

    private String host;

    private Integer port;

    private Map<String, String> allMetadata = new HashMap<>();

    private Map<String, String> tags = new HashMap<>();

    public ServiceInstance() {
    }

    public ServiceInstance(String id, String host, Integer port) {
        this.id = id;
        this.host = host;
        this.port = port;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Map<String, String> getAllMetadata() {
        return allMetadata;
    }

    public void setAllMetadata(Map<String, String> allMetadata) {
        this.allMetadata = allMetadata;
    }

    public void setMetadata(String key, String value) {
        allMetadata.put(key, value);
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public String getMetadata(String key) {
        return allMetadata == null ? null : allMetadata.get(key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServiceInstance)) {
            return false;
        }
        ServiceInstance that = (ServiceInstance) o;
        return Objects.equals(id, that.id) && Objects.equals(service, that.service)
                && Objects.equals(host, that.host) && Objects.equals(port, that.port);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, service, host, port);
    }

    @Override
    public String toString() {
        return "ServiceInstance{" + service + ", id=" + id + ", " + host + ":" + port + '}';
    }
}
