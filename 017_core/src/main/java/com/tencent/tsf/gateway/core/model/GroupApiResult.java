package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The group APIs of a gateway group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupApiResult extends GatewayResult<GroupApi> {
}
