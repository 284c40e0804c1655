package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Objects;

/**
 * A plugin instance as bound in Consul KV, with its arguments. Two details with the same id are the
 * same plugin.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginDetail extends PluginInfo {

    private List<PluginArgInfo> pluginArgInfos;

    public List<PluginArgInfo> getPluginArgInfos() {
        return pluginArgInfos;
    }

    public void setPluginArgInfos(List<PluginArgInfo> pluginArgInfos) {
        this.pluginArgInfos = pluginArgInfos;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PluginDetail)) {
            return false;
        }
        return Objects.equals(getId(), ((PluginDetail) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }
}
