/*
 * Runs the gateway against a Consul agent whose KV store holds groups, APIs, wildcard rules and
 * path rewrites, with an EchoProvider registered as service provider. start() fills the agent
 * before setting the system properties and Spring's Consul port. Before each test, a @BeforeEach
 * method polls the engine until that data is loaded. Each test then asserts either on what the
 * provider reports it received (path, query, headers) or on the gateway's JSON error body. stop()
 * releases the engine, the provider and the agent.
 */
package com.tencent.tsf.example.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.tsf.core.consts.TsfAlgType;
import org.springframework.tsf.core.util.TsfSignUtil;

/**
 * The gateway's jobs against the Consul stand-in (group data in KV, the provider registered there)
 * and a provider behind it.
 */
@SpringBootTest(classes = GatewayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayJobsTest {

    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    static final EchoProvider PROVIDER = new EchoProvider();

    /**
     * Namespace and service shared by most APIs, so their URLs start with the group context
     * followed by /ns-a/provider.
     */
    static final String NS = "\"namespaceId\":\"namespace-a\",\"namespaceName\":\"ns-a\",\"serviceName\":\"provider\"";

    @DynamicPropertySource
    static void start(DynamicPropertyRegistry registry) throws IOException {
        CONSUL.start(0);
        // The provider must be started before its port is read into the api-ext host below and
        // before it registers with the agent.
        PROVIDER.start();
        TsfConsulClient consul = new TsfConsulClient("127.0.0.1", CONSUL.getPort());
        PROVIDER.register(consul.consulClient());
        // group-s holds three secrets for checksTheSignatureOfASecretGroup: sid is enabled and
        // unexpired, sid-off is disabled, and sid-old is enabled but expired.
        consul.consulClient().setKVValue("tsf_gateway/gw/group/data", "{\"gatewayGroupId\":\"gw\",\"result\":["
                + "{\"groupId\":\"group-a\",\"groupContext\":\"/ga\",\"authMode\":\"none\"},"
                + "{\"groupId\":\"group-s\",\"groupContext\":\"/gs\",\"authMode\":\"secret\",\"secretList\":["
                + "{\"secretId\":\"sid\",\"secretKey\":\"skey\",\"status\":\"enabled\",\"expiredTime\":\"2999-12-31 00:00:00\"},"
                + "{\"secretId\":\"sid-off\",\"secretKey\":\"skey\",\"status\":\"disabled\",\"expiredTime\":\"2999-12-31 00:00:00\"},"
                + "{\"secretId\":\"sid-old\",\"secretKey\":\"skey\",\"status\":\"enabled\",\"expiredTime\":\"2000-01-01 00:00:00\"}]}]}");
        // api-hello adds pathMapping /hi and timeout 3000, and api-user has a path variable.
        // api-none targets service nobody, which has no registered instance. api-off is disabled,
        // and api-ext is external with the provider as host.
        consul.consulClient().setKVValue("tsf_gateway/gw/api/data", "{\"result\":["
                + "{\"apiId\":\"api-hello\",\"groupId\":\"group-a\",\"path\":\"/hello\",\"pathMapping\":\"/hi\",\"method\":\"GET\"," + NS + ",\"apiType\":\"ms\",\"timeout\":3000},"
                + "{\"apiId\":\"api-user\",\"groupId\":\"group-a\",\"path\":\"/users/{id}\",\"pathMapping\":\"/u/{id}\",\"method\":\"GET\"," + NS + "},"
                + "{\"apiId\":\"api-none\",\"groupId\":\"group-a\",\"path\":\"/none\",\"method\":\"GET\",\"namespaceId\":\"namespace-a\",\"namespaceName\":\"ns-a\",\"serviceName\":\"nobody\"},"
                + "{\"apiId\":\"api-off\",\"groupId\":\"group-a\",\"path\":\"/off\",\"method\":\"GET\"," + NS + ",\"usableStatus\":\"disabled\"},"
                + "{\"apiId\":\"api-ext\",\"groupId\":\"group-a\",\"path\":\"/ext/echo\",\"method\":\"GET\"," + NS
                + ",\"apiType\":\"external\",\"host\":\"http://127.0.0.1:" + PROVIDER.getPort() + "\"},"
                + "{\"apiId\":\"api-s\",\"groupId\":\"group-s\",\"path\":\"/hello\",\"method\":\"GET\"," + NS + "}]}");
        consul.consulClient().setKVValue("tsf_gateway/gw/wildcard/data", "{\"result\":["
                + "{\"wildCardId\":\"wc-any\",\"groupId\":\"group-a\",\"wildCardPath\":\"/any/**\",\"method\":\"GET\"," + NS + "},"
                + "{\"wildCardId\":\"wc-ghost\",\"groupId\":\"group-a\",\"wildCardPath\":\"/**\",\"method\":\"GET\",\"namespaceName\":\"ns-x\",\"serviceName\":\"ghost\"}]}");
        // The rule with order 1 rewrites /ga/old/<rest> to the provider, so /ga/old/hello reaches
        // /hello. The rule with order 2 is marked blocked.
        consul.consulClient().setKVValue("tsf_gateway/gw/rewrite/data", "{\"result\":["
                + "{\"regex\":\"^/ga/old/(.*)$\",\"replacement\":\"/ga/ns-a/provider/$1\",\"blocked\":\"N\",\"order\":1},"
                + "{\"regex\":\"^/ga/inner/(.*)$\",\"replacement\":\"/ga/ns-a/provider/secret/$1\",\"blocked\":\"Y\",\"order\":2}]}");
        System.setProperty("tsf_consul_port", String.valueOf(CONSUL.getPort()));
        System.setProperty("tsf_group_id", "gw");
        // Reported back to clients as the x-mg-node header.
        System.setProperty("tsf_instance_id", "gw-node-1");
        System.setProperty("tsf_gateway_repo_prefix", Files.createTempDirectory("gateway-repo") + "/");
        registry.add("spring.cloud.consul.port", CONSUL::getPort);
    }

    @AfterAll
    static void stop() {
        GatewayEngine.getEngine().destroy();
        PROVIDER.stop();
        CONSUL.stop();
    }

    @Autowired
    WebTestClient client;

    @BeforeEach
    void gatewayDataLoaded() throws InterruptedException {
        GatewayEngine engine = GatewayEngine.getEngine();
        long end = System.currentTimeMillis() + 10000;
        while ((engine.getConsulGroupRepo().getGroup("/gs") == null || engine.getConsulGroupApiRepo().getNamespace("ns-a") == null
                || engine.getConsulPathRewriteRepo().getPathRewrites() == null || engine.getConsulPathWildcardRepo().getPathWildcardRules() == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    void routesGroupApisToTheProviderWithTheGatewayHeaders() {
        // Besides routing, the gateway stamps its node, result code, timestamp, span, trace id and
        // request id on the response. The provider echoes path /hello and query x=1.
        client.get().uri("/ga/ns-a/provider/hello?x=1").exchange().expectStatus().isOk()
                .expectHeader().valueEquals("x-mg-node", "gw-node-1")
                .expectHeader().valueEquals("x-mg-code", "200")
                .expectHeader().exists("x-mg-timestamp")
                .expectHeader().exists("x-mg-span")
                .expectHeader().value("x-mg-traceid", traceId -> assertThat(traceId).isNotEmpty())
                .expectHeader().exists("X-Request-Id")
                .expectBody().jsonPath("$.path").isEqualTo("/hello").jsonPath("$.query").isEqualTo("x=1");
        // path mappings, an Ant wildcard API, a service wildcard rule
        assertProviderPath("/ga/hi", "/hello");
        // pathMapping /u/{id} carries the variable over, so /ga/u/7 reaches /users/7.
        assertProviderPath("/ga/u/7", "/users/7");
        // The API's own path under the service prefix works as well as its mapping.
        assertProviderPath("/ga/ns-a/provider/users/42", "/users/42");
        // No API has a path under /any, so wc-any routes this request.
        assertProviderPath("/ga/ns-a/provider/any/thing", "/any/thing");
    }

    @Test
    void rewritesThePathBeforeLookupAndRefusesABlockedOne() {
        assertProviderPath("/ga/old/hello", "/hello");
        // This path is the blocked rule's replacement target, requested directly, and the gateway
        // answers 500.
        assertError("/ga/ns-a/provider/secret/x", 500, "Internal Server Error");
    }

    @Test
    void proxiesAnExternalApiToItsHost() {
        // The group context is dropped and /ext/echo is sent to the configured host.
        assertProviderPath("/ga/ext/echo", "/ext/echo");
    }

    @Test
    void checksTheSignatureOfASecretGroup() {
        String nonce = "n-1";
        // One signature over nonce, secret id sid and key skey is reused below, so in the later
        // cases only the secret id or the sign itself changes.
        String sign = TsfSignUtil.generate(nonce, "sid", "skey", TsfAlgType.HMAC_SHA_256);
        client.get().uri("/gs/ns-a/provider/hello").headers(signed("sid", nonce, sign)).exchange().expectStatus().isOk();
        // Sending no signature headers at all counts as a bad request, not an auth failure.
        assertError("/gs/ns-a/provider/hello", headers -> { }, 400, "GatewayBadRequest[20000]");
        // Unknown and expired ids fail authentication (401), while the disabled sid-off is refused
        // as a bad request (400).
        assertError("/gs/ns-a/provider/hello", signed("unknown", nonce, sign), 401, "GatewayAuthFailed[30000]");
        assertError("/gs/ns-a/provider/hello", signed("sid-off", nonce, sign), 400, "GatewayBadRequest[20000]");
        assertError("/gs/ns-a/provider/hello", signed("sid-old", nonce, sign), 401, "GatewayAuthFailed[30000]");
        assertError("/gs/ns-a/provider/hello", signed("sid", nonce, "wrong"), 401, "GatewayAuthFailed[30000]");
    }

    @Test
    void answersErrorsAsJson() {
        // No group has context /nope, which gives 400, unlike an unknown API in a known group,
        // which gives 404.
        assertError("/nope/x", 400, "GatewayBadRequest[20000]");
        assertError("/ga/ns-a/provider/nope", 404, "GatewayRequestNotFound[40000]");
        // api-off exists but is disabled, giving 403.
        assertError("/ga/ns-a/provider/off", 403, "GatewayRequestForbidden[30002]");
        assertError("/ga/ns-x/ghost/a", 404, "GatewayRequestNotFound[40000]");
        // an API whose service has no instance
        assertError("/ga/ns-a/nobody/none", 404, "Service Not Found");
    }

    @Test
    void passesTheTimeoutAndTheTsfTagsAndMetadataDownstream() {
        // The provider's reply lists the headers it received under headers.
        JsonNode headers = client.get().uri("/ga/ns-a/provider/hello").exchange().expectStatus().isOk()
                .expectBody(JsonNode.class).returnResult().getResponseBody().get("headers");
        assertThat(headers.get("x-mg-timeout").asText()).isEqualTo("3000");
        // tsf-tags arrives URL-encoded, so it is decoded before checking for the rate-limit
        // context and the group id.
        assertThat(URLDecoder.decode(headers.get("tsf-tags").asText(), StandardCharsets.UTF_8))
                .contains("tsf-gateway-ratelimit-context").contains("group-a");
        assertThat(headers.has("tsf-metadata")).isTrue();
    }

    private void assertProviderPath(String gatewayPath, String providerPath) {
        client.get().uri(gatewayPath).exchange().expectStatus().isOk().expectBody().jsonPath("$.path").isEqualTo(providerPath);
    }

    private void assertError(String path, int status, String error) {
        assertError(path, headers -> { }, status, error);
    }

    /**
     * Every gateway error carries an x-mg-code header equal to the status and a JSON body with
     * status, error name, the request path and a request id.
     */
    private void assertError(String path, Consumer<HttpHeaders> headers, int status, String error) {
        client.get().uri(path).headers(headers).exchange().expectStatus().isEqualTo(status)
                .expectHeader().valueEquals("x-mg-code", String.valueOf(status))
                .expectBody().jsonPath("$.status").isEqualTo(status).jsonPath("$.error").isEqualTo(error)
                .jsonPath("$.path").isEqualTo(path).jsonPath("$.requestId").isNotEmpty();
    }

    /**
     * Builds the four headers a secret group checks, with the algorithm name matching the one used
     * to generate sign in the test.
     */
    private static Consumer<HttpHeaders> signed(String secretId, String nonce, String sign) {
        return headers -> {
            headers.set("x-mg-secretid", secretId);
            headers.set("x-mg-nonce", nonce);
            headers.set("x-mg-alg", "HMAC_SHA_256");
            headers.set("x-mg-sign", sign);
        };
    }
}
