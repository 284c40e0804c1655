/*
 * Holds a namespace's id and name as a plain bean filled from JSON, with unknown properties
 * skipped; NamespaceResult is typed on it.
 */
package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A namespace: id and name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Namespace {

    private String namespaceId;
    private String namespaceName;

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

    /**
     * The empty constructor lets Jackson create the object before its setters run. The second
     * constructor sets both fields at once.
     */
    public Namespace() {
    }

    public Namespace(String namespaceId, String namespaceName) {
        this.namespaceId = namespaceId;
        this.namespaceName = namespaceName;
    }
}
