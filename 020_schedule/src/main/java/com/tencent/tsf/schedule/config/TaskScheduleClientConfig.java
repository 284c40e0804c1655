package com.tencent.tsf.schedule.config;

import java.util.HashMap;
import java.util.Map;

/**
 * <b>说明：</b>
 * <p>
 * 任务调度客户端配置 (tct.client); empty fields are filled from tsf_group_id, tsf_instance_id and
 * tsf_token by TaskScheduleConfiguration.
 */
public class TaskScheduleClientConfig {

    private String groupId;

    private String instanceId;

    private String token;

    /**
     * Client properties such as task.factory.name; empty when tct.client.properties is unset.
     */
    private Map<String, String> properties = new HashMap<>();

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
