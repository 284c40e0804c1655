/*
 * Starts a Consul agent and an EchoProvider before the Spring context exists, then seeds Consul KV
 * with a gateway group, an API, unit info for the gateway's namespace and a unit rule. The test
 * waits until TsfUnitManager has loaded that rule info. It then sends requests carrying a TSF-Tags
 * or a TSF-Unit header and checks the status, the echoed path and query, the error message and the
 * x-test-context header. That header is written by the ContextHeader filter from the request
 * context the gateway attaches to each exchange.
 */
package com.tencent.tsf.example.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;
import com.tencent.tsf.unit.sync.TsfUnitManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.tsf.core.consts.TsfAlgType;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.tsf.core.util.TsfSignUtil;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Unit routing at the gateway, by the unit info and rules of the gateway's own namespace and
 * service in Consul KV.
 */
@SpringBootTest(classes = {GatewayApplication.class, GatewayUnitRoutingTest.ContextHeader.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayUnitRoutingTest {

    // Shared by start() and stop(). Its port is read back after start(0) and goes both into the KV
    // client below and into spring.cloud.consul.port.
    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    // The test reads the path and query fields of its JSON answers, so what the provider echoes
    // back shows how the gateway rewrote the request.
    static final EchoProvider PROVIDER = new EchoProvider();

    // A @DynamicPropertySource method runs before the context is built. Consul and the provider
    // must therefore be up, and KV seeded, before the gateway first reads them here.
    @DynamicPropertySource
    static void start(DynamicPropertyRegistry registry) throws IOException {
        CONSUL.start(0);
        PROVIDER.start();
        TsfConsulClient consul = new TsfConsulClient("127.0.0.1", CONSUL.getPort());
        // The group context /ga is the first segment of the routed path. For example,
        // /ga/ns-a/provider/hello is the group context, then the namespace name ns-a, then the
        // service provider, then the API path /hello.
        consul.consulClient().setKVValue("tsf_gateway/gw/group/data",
                "{\"result\":[{\"groupId\":\"group-a\",\"groupContext\":\"/ga\",\"authMode\":\"none\"}]}");
        // Declares one GET API, /hello in namespace-a, named ns-a, for the service provider. Only
        // this path is expected to route to the echo provider as /hello.
        consul.consulClient().setKVValue("tsf_gateway/gw/api/data", "{\"result\":[{\"apiId\":\"api-hello\",\"groupId\":\"group-a\","
                + "\"path\":\"/hello\",\"method\":\"GET\",\"namespaceId\":\"namespace-a\",\"namespaceName\":\"ns-a\",\"serviceName\":\"provider\"}]}");
        // Keyed by namespace-gw and the service gateway, matching tsf_namespace_id below and the
        // lookup in the test. Its secret s3cret is what the unit sign in the test is computed
        // with.
        consul.consulClient().setKVValue("unit/unitInfo/namespace-gw/gateway/data", "[{\"id\":\"unit-1\",\"tsfId\":\"tsf-1\","
                + "\"type\":\"unit\",\"serviceName\":\"gateway\",\"unitSecretList\":[{\"secretKey\":\"s3cret\",\"expiredTime\":\"2099-01-01 00:00:00\"}],"
                + "\"unitNamespaceList\":[{\"tsfId\":\"tsf-1\",\"namespaceId\":\"namespace-b\",\"unitId\":\"unit-b\"}]}]");
        // Rule for unit-1: a user tag EQUAL to bob sends the call to namespace-b. So bob hits the
        // rule and zoe hits nothing.
        consul.consulClient().setKVValue("unit/unitRule/unit-1/data", "[{\"id\":\"rule-1\",\"unitRuleItemList\":[{\"relationship\":\"AND\","
                + "\"destTsfId\":\"tsf-1\",\"destNamespaceId\":\"namespace-b\",\"destNamespaceName\":\"b\","
                + "\"unitRuleTagList\":[{\"tagField\":\"user\",\"tagOperator\":\"EQUAL\",\"tagValue\":\"bob\"}]}]}]");
        System.setProperty("tsf_consul_port", String.valueOf(CONSUL.getPort()));
        System.setProperty("tsf_namespace_id", "namespace-gw");
        System.setProperty("tsf_group_id", "gw");
        // The trailing slash is added because the value is used as a directory prefix.
        System.setProperty("tsf_gateway_repo_prefix", Files.createTempDirectory("gateway-repo") + "/");
        registry.add("spring.cloud.consul.port", CONSUL::getPort);
        // A simple-discovery instance of provider at the echo provider's port, so a routed call
        // reaches it whatever namespace the gateway picked.
        registry.add("spring.cloud.discovery.client.simple.instances.provider[0].uri", () -> "http://127.0.0.1:" + PROVIDER.getPort());
    }

    @AfterAll
    static void stop() {
        // The engine is reached through a static getter, so it is destroyed here explicitly rather
        // than left to the Spring context.
        GatewayEngine.getEngine().destroy();
        PROVIDER.stop();
        CONSUL.stop();
    }

    @Autowired
    WebTestClient client;

    @Test
    void routesByTheUnitRulesAndTheUnitHeader() throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds until the unit rule info for namespace-gw/gateway
        // is loaded. If it never loads, the loop just ends and the requests below fail instead.
        long end = System.currentTimeMillis() + 10000;
        while (TsfUnitManager.getUnitRuleInfo("namespace-gw", "gateway") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // unit tags that hit a rule: the API is taken in the rule's destination namespace
        client.get().uri("/ga/ns-a/provider/hello").header("TSF-Tags", tags("bob")).exchange().expectStatus().isOk()
                .expectHeader().valueEquals("x-test-context", "group-a namespace-b").expectBody().jsonPath("$.path").isEqualTo("/hello");
        // zoe does not match the EQUAL bob tag, so no rule hits and the gateway answers 500 with
        // this message.
        client.get().uri("/ga/ns-a/provider/hello").header("TSF-Tags", tags("zoe")).exchange().expectStatus().isEqualTo(500)
                .expectBody().jsonPath("$.message").isEqualTo("unit rule is not exists or not hit rule info");
        // a unit call from another unit: the whole path to its destination service, in the crossunit group
        String sign = TsfSignUtil.generate("Unit_1_tsf-1_namespace-b", "s3cret", TsfAlgType.HMAC_SHA_256);
        // There is no group context in the path: the whole path and query, /hello?x=1, go to the
        // destination service named in the header. The gateway reports the crossunit group and
        // namespace-b.
        client.get().uri("/hello?x=1").header("TSF-Unit", unit(sign)).exchange().expectStatus().isOk()
                .expectHeader().valueEquals("x-test-context", "crossunit namespace-b")
                .expectBody().jsonPath("$.path").isEqualTo("/hello").jsonPath("$.query").isEqualTo("x=1");
        // A sign that does not verify is refused with 500 before any routing.
        client.get().uri("/hello").header("TSF-Unit", unit("wrong")).exchange().expectStatus().isEqualTo(500)
                .expectBody().jsonPath("$.message").isEqualTo("unit sign verify failed");
        // a call the gateway application makes itself, outside any request, is not a proxied one
        assertThat(GatewayModeHolder.isGatewayMode()).isFalse();
    }

    // Builds a URL-encoded JSON tag array. For example, tags("bob") encodes
    // [{"key":"user","value":"bob","flags":["IN_UNIT"]}], and the IN_UNIT flag marks the tag for
    // unit routing.
    private static String tags(String user) {
        return URLEncoder.encode("[{\"key\":\"user\",\"value\":\"" + user + "\",\"flags\":[\"IN_UNIT\"]}]", StandardCharsets.UTF_8);
    }

    // Builds a URL-encoded JSON object carrying the nonce, the sign and the destination tsf id,
    // namespace id and name, and service name. The namespace id namespace-b is what the filter
    // then reports.
    private static String unit(String sign) {
        return URLEncoder.encode("{\"tsf-unit-nonce\":\"1\",\"tsf-unit-sign\":\"" + sign + "\",\"tsf-unit-dest-tsf-id\":\"tsf-1\","
                + "\"tsf-unit-dest-namespace-id\":\"namespace-b\",\"tsf-unit-dest-namespace-name\":\"b\","
                + "\"tsf-unit-dest-service-name\":\"provider\"}", StandardCharsets.UTF_8);
    }

    /**
     * Shows the group and namespace the gateway took a request in.
     */
    static class ContextHeader implements GlobalFilter, Ordered {

        /**
         * Reads the context attribute by name and expects it to be present by the time this filter
         * runs. The header is set before the chain continues, so it is already on the response
         * when that is written.
         */
        @Override
        public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
            GatewayRequestContext context = exchange.getAttribute("TsfGatewayRequestContext");
            exchange.getResponse().getHeaders().set("x-test-context",
                    context.getGroup().getGroupId() + " " + context.getNamespace().getNamespaceId());
            return chain.filter(exchange);
        }

        @Override
        public int getOrder() {
            // The order is 0 among global filters.
            return 0;
        }
    }
}
