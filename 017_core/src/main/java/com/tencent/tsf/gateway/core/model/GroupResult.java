package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The groups of a gateway group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupResult extends GatewayResult<Group> {
}
