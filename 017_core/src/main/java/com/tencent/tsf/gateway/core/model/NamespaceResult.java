package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The namespaces of a gateway group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NamespaceResult extends GatewayResult<Namespace> {
}
