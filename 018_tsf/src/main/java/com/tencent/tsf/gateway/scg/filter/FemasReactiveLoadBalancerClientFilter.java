package com.tencent.tsf.gateway.scg.filter;

import com.tencent.tsf.femas.extension.springcloud.ilford.discovery.loadbalancer.DiscoveryServerConverter;

import java.net.URI;
import java.util.List;

import org.springframework.cloud.client.loadbalancer.LoadBalancerProperties;
import org.springframework.cloud.gateway.config.GatewayLoadBalancerProperties;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.ReactiveLoadBalancerClientFilter;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

/**
 * The load balancer filter of the TSF gateway. The catch-all route points every request at
 * lb://wildcard_tsf_gateway; for a request whose API was found, this balances over the API's
 * service instead and sends the request to the API's path (tsf_gateway_request_api), keeping the
 * query.
 */
public class FemasReactiveLoadBalancerClientFilter extends ReactiveLoadBalancerClientFilter {

    private final List<DiscoveryServerConverter> converters;

    public FemasReactiveLoadBalancerClientFilter(LoadBalancerClientFactory clientFactory,
            GatewayLoadBalancerProperties properties, LoadBalancerProperties loadBalancerProperties,
            List<DiscoveryServerConverter> converters) {
        super(clientFactory, properties, loadBalancerProperties);
        this.converters = converters;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        URI url = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
        String serviceName = exchange.getAttribute("TsfContextApiServiceName");
        String apiPath = exchange.getAttribute("tsf_gateway_request_api");
        // Other lb:// routes, and requests no API was found for, go as the stock filter sends them.
        if (url != null && "lb".equals(url.getScheme()) && StringUtils.hasText(serviceName) && apiPath != null) {
            URI serviceUrl = UriComponentsBuilder.fromUri(url).host(serviceName).replacePath(apiPath).build(true).toUri();
            exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, serviceUrl);
            // The instance's URL is built from the request's path, so the request goes to the API path.
            return super.filter(exchange.mutate().request(request -> request.path(apiPath)).build(), chain);
        }
        return super.filter(exchange, chain);
    }
}
