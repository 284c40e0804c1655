package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The plugin instances of a gateway group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginInstanceInfoResult extends GatewayResult<PluginInstanceInfo> {
}
