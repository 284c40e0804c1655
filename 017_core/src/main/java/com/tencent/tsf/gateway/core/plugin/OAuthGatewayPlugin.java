/*
 * Runs one OAuth check per call to invoke: read the token, resolve the check URL, call it, and
 * turn the answer's JSON fields into request headers in a PluginPayload. A missing token and a
 * refused token both end in GATEWAY_AUTH_FAILED. Transport or reading trouble ends in
 * GATEWAY_REMOTE_REQUEST_INVALID. All calls on one plugin instance share its single HTTP client
 * and load balancer factory.
 */
package com.tencent.tsf.gateway.core.plugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.OAuthPluginInfo;
import com.tencent.tsf.gateway.core.model.PluginInfo;
import com.tencent.tsf.gateway.core.model.PluginPayload;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerUriTools;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.client.loadbalancer.reactive.ReactiveLoadBalancer;
import org.springframework.tsf.core.util.JacksonSerializer;

import reactor.core.publisher.Mono;

/**
 * OAuth 插件: the request's token is checked at the auth service (GET tokenAuthUrl with the token
 * as a bearer token). A 2xx answer passes the request and the mapped fields of its JSON body go on
 * as request headers; any other answer refuses it. With a load balancer (SCG mode) the URL's host
 * is the auth service's name and an instance of it is chosen; without, the URL is called as it is.
 */
public class OAuthGatewayPlugin implements IGatewayPlugin {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Used three ways: as the connect timeout, as the timeout for each socket read, and as the
     * wait for resolve's instance choice. One check can therefore block for more than 5000 ms in
     * total.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private final ReactiveLoadBalancer.Factory<ServiceInstance> clientFactory;

    /**
     * Built once per plugin instance and reused by every invoke; the timeouts come from
     * TIMEOUT_MILLIS.
     */
    private final CloseableHttpClient httpClient = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build())
            .build();

    /**
     * Leaves clientFactory null, so resolve returns the configured URL unchanged.
     */
    public OAuthGatewayPlugin() {
        this(null);
    }

    public OAuthGatewayPlugin(ReactiveLoadBalancer.Factory<ServiceInstance> clientFactory) {
        this.clientFactory = clientFactory;
    }

    @Override
    public PluginPayload invoke(PluginInfo pluginInfo, TsfGatewayRequest tsfGatewayRequest) {
        // The caller must pass an OAuthPluginInfo; any other PluginInfo fails here with
        // ClassCastException.
        OAuthPluginInfo oAuthPluginInfo = (OAuthPluginInfo) pluginInfo;
        String token = oAuthPluginInfo.readToken(tsfGatewayRequest);
        // Only null counts as missing; any non-null token, even an empty one, is sent to the auth
        // service to judge.
        if (token == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_FAILED, "OAuth Token Not Found");
        }
        HttpGet httpGet = new HttpGet(resolve(URI.create(oAuthPluginInfo.getTokenAuthUrl())));
        httpGet.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        Map<String, Object> claims;
        // Try-with-resources closes the response, which releases the connection. The body is read
        // in full before that happens.
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Only 200–299 pass, so both 401 and 500 refuse the token. A 204 with no entity passes
            // with empty claims.
            if (status < 200 || status >= 300) {
                logger.info("oauth plugin {}: token refused by {} with status {}", oAuthPluginInfo.getId(), httpGet.getURI(), status);
                throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_FAILED, "OAuth Token Invalid");
            }
            // A blank body yields an empty map, so toRequestHeaders gets no claims to map.
            claims = StringUtils.isBlank(body) ? Collections.emptyMap()
                    : JacksonSerializer.serializer.deserialize(body, new TypeReference<Map<String, Object>>() {
                    });
        } catch (IOException | IllegalArgumentException e) {
            // Reached on connection failures, on timeouts after TIMEOUT_MILLIS, on errors reading
            // the body, and on IllegalArgumentException. These are logged as server trouble, apart
            // from a refused token.
            logger.error("oauth plugin {}: auth service {} not answering", oAuthPluginInfo.getId(), httpGet.getURI(), e);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_REMOTE_REQUEST_INVALID, "OAuth Server Error");
        }
        PluginPayload pluginPayload = new PluginPayload();
        // TsfGatewayPluginFilter later sets these headers on the forwarded request, replacing
        // same-named ones.
        pluginPayload.setRequestHeaders(oAuthPluginInfo.toRequestHeaders(claims));
        return pluginPayload;
    }

    /**
     * The URL with the host replaced by a chosen instance of the service the host names.
     */
    private URI resolve(URI tokenAuthUri) {
        // Without a load balancer the host is taken as a real address.
        if (clientFactory == null) {
            return tokenAuthUri;
        }
        Response<ServiceInstance> response = null;
        try {
            // invoke is synchronous, so the reactive choice is awaited with a timeout. A timeout
            // or failure is logged and leaves response null.
            response = Mono.from(clientFactory.getInstance(tokenAuthUri.getHost()).choose())
                    .toFuture().get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; response stays null, so the not-found exception below
            // follows.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error("oauth plugin: choosing an instance of {} failed", tokenAuthUri.getHost(), e);
        }
        if (response == null || !response.hasServer()) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_REMOTE_REQUEST_INVALID, "OAuth Server Not Found");
        }
        return LoadBalancerUriTools.reconstructURI(response.getServer(), tokenAuthUri);
    }
}
