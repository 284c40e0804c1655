/*
 * Result of matching a request to a group API: the API, a wildcard flag and the captured path
 * variables. Plain mutable fields with no checks.
 */
package com.tencent.tsf.gateway.core.model;

import java.util.Map;

/**
 * The API found for a request, whether it came from a wildcard path, and the path variables it
 * matched.
 */
public class GroupApiMatchResult {

    private GroupApi groupApi;
    private boolean wildcardPath;
    /**
     * Null until set.
     */
    private Map<String, String> matchedVariables;

    public GroupApi getGroupApi() {
        return groupApi;
    }

    public void setGroupApi(GroupApi groupApi) {
        this.groupApi = groupApi;
    }

    public boolean isWildcardPath() {
        return wildcardPath;
    }

    public void setWildcardPath(boolean wildcardPath) {
        this.wildcardPath = wildcardPath;
    }

    public Map<String, String> getMatchedVariables() {
        return matchedVariables;
    }

    public void setMatchedVariables(Map<String, String> matchedVariables) {
        this.matchedVariables = matchedVariables;
    }

    @Override
    public String toString() {
        // Prints only the API's id rather than the whole GroupApi, and null when no API is set. A
        // new object prints GroupApiMatchResult{groupApi=null, wildcardPath=false,
        // matchedVariables=null}.
        return "GroupApiMatchResult{groupApi=" + (groupApi == null ? null : groupApi.getApiId())
                + ", wildcardPath=" + wildcardPath + ", matchedVariables=" + matchedVariables + "}";
    }
}
