/*
 * Carries per-request state between gateway handling steps: the request id, the matched group,
 * group API and namespace, the matched variables, the raw request, and the plugins bound to the
 * route. AuthCheckUtil reads the group, group API, request, request id and plugin details from it.
 * The fields are plain mutable references with no validation, so they must be set before those
 * checks read them.
 */
package com.tencent.tsf.gateway.core;

import com.tencent.tsf.gateway.core.model.Group;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.core.model.Namespace;
import com.tencent.tsf.gateway.core.model.PluginDetail;

import java.util.List;
import java.util.Map;

public class GatewayRequestContext {
    /**
     * signCheck puts this value into its log lines as the trace id.
     */
    private String requestId;
    private Group group;
    private GroupApi groupApi;
    private Namespace namespace;
    private Map<String, String> matchedVariables;
    private TsfGatewayRequest gatewayRequest;
    /**
     * A null or empty list makes pluginCheck return an empty result instead of failing.
     */
    private List<PluginDetail> pluginDetails;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public GroupApi getGroupApi() {
        return groupApi;
    }

    public void setGroupApi(GroupApi groupApi) {
        this.groupApi = groupApi;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public void setNamespace(Namespace namespace) {
        this.namespace = namespace;
    }

    public Map<String, String> getMatchedVariables() {
        return matchedVariables;
    }

    public void setMatchedVariables(Map<String, String> matchedVariables) {
        this.matchedVariables = matchedVariables;
    }

    public TsfGatewayRequest getGatewayRequest() {
        return gatewayRequest;
    }

    public void setGatewayRequest(TsfGatewayRequest gatewayRequest) {
        this.gatewayRequest = gatewayRequest;
    }

    public List<PluginDetail> getPluginDetails() {
        return pluginDetails;
    }

    public void setPluginDetails(List<PluginDetail> pluginDetails) {
        this.pluginDetails = pluginDetails;
    }
}
