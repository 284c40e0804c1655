/*
 * Jackson-bound description of one group API. It covers how the API is matched (method, path,
 * pathMapping), where calls go (namespace and service, or host), whether it is usable, and call
 * options such as timeout and the rpc settings. Unknown JSON fields are ignored. rpcExtObj is
 * neither read from nor written to JSON; it holds whatever object is set at runtime, next to the
 * rpcExt text.
 */
package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An API of a group: method and path (relative to /namespace/service), the service behind it, and
 * how it is called.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupApi {

    private String apiId;
    private String groupId;
    private String path;
    private String pathMapping;
    private String method;
    private String serviceName;
    private String namespaceId;
    private String namespaceName;
    /**
     * Text that ApiType.getApiType matches against either the lower-case type or the constant
     * name, ignoring case: "ms", "MS" and "Ms" all give MS, and any other text or null gives null.
     */
    private String apiType;
    /**
     * Text that CommonStatus.getStatus can turn into a status, ignoring case: "Enabled" gives
     * ENABLED, and any other text or null gives null.
     */
    private String usableStatus;
    /**
     * Boxed, so it is null when the JSON gives no timeout.
     */
    private Integer timeout;
    private String host;
    private String rpcType;
    private String rpcExt;
    @JsonIgnore
    private Object rpcExtObj;

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPathMapping() {
        return pathMapping;
    }

    public void setPathMapping(String pathMapping) {
        this.pathMapping = pathMapping;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public String getNamespaceName() {
        return namespaceName;
    }

    public void setNamespaceName(String namespaceName) {
        this.namespaceName = namespaceName;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    public String getUsableStatus() {
        return usableStatus;
    }

    public void setUsableStatus(String usableStatus) {
        this.usableStatus = usableStatus;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRpcType() {
        return rpcType;
    }

    public void setRpcType(String rpcType) {
        this.rpcType = rpcType;
    }

    public String getRpcExt() {
        return rpcExt;
    }

    public void setRpcExt(String rpcExt) {
        this.rpcExt = rpcExt;
    }

    public Object getRpcExtObj() {
        return rpcExtObj;
    }

    public void setRpcExtObj(Object rpcExtObj) {
        this.rpcExtObj = rpcExtObj;
    }
}
