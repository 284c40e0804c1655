/*
 * Carries one service wildcard rule read from JSON, with unknown properties ignored. It names the
 * gateway group the rule belongs to, the path pattern and HTTP method it matches, and the target
 * service with its namespace by both id and name. Every field is a plain getter and setter pair
 * with no checks, so any field is null when the source leaves it out.
 */
package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A service wildcard rule: requests of the method under /namespace/service plus the wildcard path
 * go to that service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PathWildcardRule {

    private String wildCardId;
    private String groupId;
    /**
     * Kept exactly as received; no pattern syntax is checked here, so an empty or malformed path
     * passes through unchanged.
     */
    private String wildCardPath;
    private String method;
    private String serviceName;
    /**
     * Namespace id and name are stored side by side; nothing here keeps them consistent with each
     * other.
     */
    private String namespaceId;
    private String namespaceName;
    /**
     * Boxed, so null means no timeout was given, which is distinct from zero; the unit is not
     * fixed by this class.
     */
    private Integer timeout;

    public String getWildCardId() {
        return wildCardId;
    }

    public void setWildCardId(String wildCardId) {
        this.wildCardId = wildCardId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getWildCardPath() {
        return wildCardPath;
    }

    public void setWildCardPath(String wildCardPath) {
        this.wildCardPath = wildCardPath;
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

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
}
