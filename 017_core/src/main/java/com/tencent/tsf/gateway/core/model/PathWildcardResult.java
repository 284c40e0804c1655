package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The service wildcard rules of a gateway group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PathWildcardResult extends GatewayResult<PathWildcardRule> {
}
