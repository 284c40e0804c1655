/*
 * Jackson-bound API group as read from the group data: its id, name, context, auth mode text and
 * secrets. Unknown JSON fields are ignored.
 */
package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * An API group: its context (the first path segment, e.g. /ctx), auth mode and secrets.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group {

    private String groupId;
    private String groupName;
    private String groupContext;
    /**
     * Kept as text. AuthMode.getMode turns it into NONE or SECRET, ignoring case, and gives null
     * for any other value, including null.
     */
    private String authMode;
    /**
     * Null when the JSON has no secretList field.
     */
    private List<GroupSecret> secretList;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupContext() {
        return groupContext;
    }

    public void setGroupContext(String groupContext) {
        this.groupContext = groupContext;
    }

    public String getAuthMode() {
        return authMode;
    }

    public void setAuthMode(String authMode) {
        this.authMode = authMode;
    }

    public List<GroupSecret> getSecretList() {
        return secretList;
    }

    public void setSecretList(List<GroupSecret> secretList) {
        this.secretList = secretList;
    }
}
