package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The path rewrite rules of a gateway group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PathRewriteResult extends GatewayResult<PathRewrite> {
}
