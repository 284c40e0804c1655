package org.springframework.tsf.core.gateway;

/**
 * The API gateway this application runs as, if any, and where its current request goes.
 */
public interface TsfGatewayMode {

	String gatewayMode();

	boolean isGatewayMode();

	String getDownstreamServiceName();

	String getDownstreamNamespaceId();
}
