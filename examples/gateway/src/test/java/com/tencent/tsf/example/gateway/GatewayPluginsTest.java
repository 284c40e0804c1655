/*
 * Tests each gateway plugin type bound through the KV key tsf_gateway/common/plugin/data to group
 * /gp or to one of its seven APIs. start() brings up the Consul agent, an EchoProvider, a
 * mini-program login server, a JDK HttpServer acting as the OAuth userinfo endpoint and an RSA key
 * pair. It writes the group, APIs and plugin bindings, then points the gateway at these servers
 * through system properties and Spring simple discovery instances. Each test calls
 * /gp/ns-a/provider/<api> and inspects either the headers the provider echoes or the message of a
 * refusal.
 */
package com.tencent.tsf.example.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;
import com.tencent.tsf.stubs.miniprogram.MiniProgramLoginStandIn;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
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

/**
 * The gateway's plugins, bound in the Consul stand-in's KV to the group and APIs of group /gp, in
 * front of a provider; the OAuth auth service is reached through the balancer, the login services
 * are the stand-in.
 */
@SpringBootTest(classes = GatewayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayPluginsTest {

    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    static final EchoProvider PROVIDER = new EchoProvider();

    /**
     * Static fields filled in start() and closed in stop().
     */
    static MiniProgramLoginStandIn login;

    static HttpServer authService;

    /**
     * The public half goes into the jwt plugin's config, and the private half signs the tokens in
     * the jwt test.
     */
    static KeyPair jwtKeys;

    @DynamicPropertySource
    static void start(DynamicPropertyRegistry registry) throws Exception {
        CONSUL.start(0);
        PROVIDER.start();
        login = MiniProgramLoginStandIn.start(0);
        login.addApp("wx-app", "wx-secret");
        login.addApp("qq-app", "qq-secret");
        // Port 0 picks a free port, read back through getAddress() for the discovery instance.
        authService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        authService.createContext("/oauth/userinfo", exchange -> {
            // Only Bearer good-token is known: it gets 200 with sub u-oauth, and anything else
            // gets 401 with no body, because the length is -1.
            boolean known = "Bearer good-token".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "{\"sub\":\"u-oauth\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 401, known ? body.length : -1);
            if (known) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        authService.start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        jwtKeys = generator.generateKeyPair();

        TsfConsulClient consul = new TsfConsulClient("127.0.0.1", CONSUL.getPort());
        consul.consulClient().setKVValue("tsf_gateway/gw/group/data",
                "{\"result\":[{\"groupId\":\"group-p\",\"groupContext\":\"/gp\",\"authMode\":\"none\"}]}");
        StringBuilder apis = new StringBuilder("{\"result\":[");
        // Seven APIs, one per plugin case, each with path /<name>. The comma is left out before
        // the first entry so the array stays valid.
        for (String api : new String[]{"jwt", "oauth", "tag", "rt", "wx", "qq", "unknown"}) {
            apis.append(api.equals("jwt") ? "" : ",").append("{\"apiId\":\"api-").append(api).append("\",\"groupId\":\"group-p\",\"path\":\"/")
                    .append(api).append("\",\"method\":\"GET\",\"namespaceId\":\"namespace-a\",\"namespaceName\":\"ns-a\",\"serviceName\":\"provider\"}");
        }
        consul.consulClient().setKVValue("tsf_gateway/gw/api/data", apis.append("]}").toString());
        // Maps the sub claim to header x-user, and is shared by the jwt and oauth plugins.
        String claims = arg("claimMappingJson", "{\\\"sub\\\":\\\"x-user\\\"}");
        // group-p gets a req_transformer at order 2 that sets x-a, and each API gets one plugin at
        // order 1. The oauth URL names service auth-service, resolved through the discovery
        // instance registered below. p-unknown has type unknown and no args.
        consul.consulClient().setKVValue("tsf_gateway/common/plugin/data", "{\"result\":["
                + bind("group", "group-p", plugin("p-rt-group", "req_transformer", 2, arg("headerJson", "{\\\"x-a\\\":\\\"group\\\"}"))) + ","
                + bind("api", "api-jwt", plugin("p-jwt", "jwt", 1,
                        arg("publicKey", Base64.getEncoder().encodeToString(jwtKeys.getPublic().getEncoded())) + "," + claims)) + ","
                + bind("api", "api-oauth", plugin("p-oauth", "oauth", 1, arg("tokenAuthUrl", "http://auth-service/oauth/userinfo") + "," + claims)) + ","
                + bind("api", "api-tag", plugin("p-tag", "tag", 1, arg("tagJson", "{\\\"channel\\\":\\\"mini-program\\\"}"))) + ","
                + bind("api", "api-rt", plugin("p-rt", "req_transformer", 1, arg("headerJson", "{\\\"x-a\\\":\\\"api\\\",\\\"x-b\\\":\\\"api\\\"}")
                        + "," + arg("queryParamJson", "{\\\"q\\\":\\\"1\\\"}") + "," + arg("cookieJson", "{\\\"c\\\":\\\"v\\\"}"))) + ","
                + bind("api", "api-wx", plugin("p-wx", "we_chat_mini_program_login", 1, arg("appId", "wx-app") + "," + arg("appSecret", "wx-secret"))) + ","
                + bind("api", "api-qq", plugin("p-qq", "qq_mini_program_login", 1, arg("appId", "qq-app") + "," + arg("appSecret", "qq-secret"))) + ","
                + bind("api", "api-unknown", plugin("p-unknown", "unknown", 1, "")) + "]}");
        System.setProperty("tsf_consul_port", String.valueOf(CONSUL.getPort()));
        System.setProperty("tsf_group_id", "gw");
        System.setProperty("tsf_gateway_repo_prefix", Files.createTempDirectory("gateway-repo") + "/");
        // Both login plugins are sent to the same login server, which knows both apps.
        System.setProperty("tsf_gateway_we_chat_login_url", "http://127.0.0.1:" + login.getPort() + "/sns/jscode2session");
        System.setProperty("tsf_gateway_qq_login_url", "http://127.0.0.1:" + login.getPort() + "/sns/jscode2session");
        registry.add("spring.cloud.consul.port", CONSUL::getPort);
        // Simple discovery supplies fixed instances for provider and auth-service.
        registry.add("spring.cloud.discovery.client.simple.instances.provider[0].uri", () -> "http://127.0.0.1:" + PROVIDER.getPort());
        registry.add("spring.cloud.discovery.client.simple.instances.auth-service[0].uri",
                () -> "http://127.0.0.1:" + authService.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        GatewayEngine.getEngine().destroy();
        authService.stop(0);
        login.stop();
        PROVIDER.stop();
        CONSUL.stop();
    }

    @Autowired
    WebTestClient client;

    @BeforeEach
    void gatewayDataLoaded() throws InterruptedException {
        GatewayEngine engine = GatewayEngine.getEngine();
        long end = System.currentTimeMillis() + 10000;
        while ((engine.getConsulGroupApiRepo().getNamespace("ns-a") == null || engine.getConsulPluginInstanceRepo().getApiPluginInfo("api-unknown") == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    void jwtPassesAValidTokenWithItsClaimsAndRefusesOthers() throws Exception {
        // exp is in seconds since the epoch, hence the division.
        long now = System.currentTimeMillis() / 1000;
        // A token valid for ten more minutes passes, and its sub claim u-jwt reaches the provider
        // as x-user.
        JsonNode headers = get("/gp/ns-a/provider/jwt", bearer(jwt(jwtKeys.getPrivate(), now + 600)));
        assertThat(headers.get("x-user").asText()).isEqualTo("u-jwt");
        assertRefused("/gp/ns-a/provider/jwt", h -> { }, 401, "JWT Token Not Found");
        // A token that expired ten seconds ago is refused as expired, not as invalid.
        assertRefused("/gp/ns-a/provider/jwt", bearer(jwt(jwtKeys.getPrivate(), now - 10)), 401, "JWT Token Expired");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Signed by a fresh key the plugin does not know, the token fails verification.
        assertRefused("/gp/ns-a/provider/jwt", bearer(jwt(generator.generateKeyPair().getPrivate(), now + 600)), 401, "JWT Token Invalid");
    }

    @Test
    void oauthChecksTheTokenAtTheAuthService() {
        // The bearer token goes to auth-service's /oauth/userinfo, and the sub it returns becomes
        // x-user.
        assertThat(get("/gp/ns-a/provider/oauth", bearer("good-token")).get("x-user").asText()).isEqualTo("u-oauth");
        // The auth service answers 401 for any other token.
        assertRefused("/gp/ns-a/provider/oauth", bearer("bad-token"), 401, "OAuth Token Invalid");
    }

    @Test
    void tagPutsTheConfiguredTagsOnTheRequest() {
        JsonNode headers = get("/gp/ns-a/provider/tag", h -> { });
        assertThat(URLDecoder.decode(headers.get("tsf-tags").asText(), StandardCharsets.UTF_8)).contains("channel").contains("mini-program");
    }

    @Test
    void requestTransformerSetsHeadersQueryAndCookiesAndPluginsRunByOrder() {
        // q=0 must be replaced by the configured q=1, and the existing cookie a=b must be kept
        // next to the added c=v.
        JsonNode received = client.get().uri("/gp/ns-a/provider/rt?q=0").header(HttpHeaders.COOKIE, "a=b").exchange()
                .expectStatus().isOk().expectBody(JsonNode.class).returnResult().getResponseBody();
        assertThat(received.get("query").asText()).isEqualTo("q=1");
        JsonNode headers = received.get("headers");
        assertThat(headers.get("cookie").asText()).contains("a=b").contains("c=v");
        // the API's plugin (order 1) runs before the group's (order 2), which sets x-a last
        assertThat(headers.get("x-a").asText()).isEqualTo("group");
        // x-b is set only by the API's plugin.
        assertThat(headers.get("x-b").asText()).isEqualTo("api");
    }

    @Test
    void miniProgramLoginsExchangeTheCodeForASession() {
        // issueCode registers a code for wx-app and openid o-wx, and the request passes it in the
        // query.
        String code = login.issueCode("wx-app", "o-wx");
        JsonNode headers = get("/gp/ns-a/provider/wx?code=" + code, h -> { });
        assertThat(headers.get("x-mg-openid").asText()).isEqualTo("o-wx");
        assertThat(headers.get("x-mg-session-key").asText()).isNotEmpty();
        // Sending the same code a second time is refused.
        assertRefused("/gp/ns-a/provider/wx?code=" + code, h -> { }, 401, "Login Failed");
        String qqCode = login.issueCode("qq-app", "o-qq");
        // Here the code is sent as a header named code.
        assertThat(get("/gp/ns-a/provider/qq", h -> h.set("code", qqCode)).get("x-mg-openid").asText()).isEqualTo("o-qq");
        // A code issued for wx-app is refused by the plugin configured for qq-app.
        assertRefused("/gp/ns-a/provider/qq", h -> h.set("code", login.issueCode("wx-app", "o-wx")), 401, "Login Failed");
    }

    @Test
    void anUnknownPluginTypeFails() {
        // Building the plugin chain fails for type unknown, and the test pins status 401 and that
        // message.
        assertRefused("/gp/ns-a/provider/unknown", h -> { }, 401, "build pluginExecute error");
    }

    /**
     * Expects 200 and returns the headers the provider says it received.
     */
    private JsonNode get(String path, Consumer<HttpHeaders> headers) {
        return client.get().uri(path).headers(headers).exchange().expectStatus().isOk()
                .expectBody(JsonNode.class).returnResult().getResponseBody().get("headers");
    }

    private void assertRefused(String path, Consumer<HttpHeaders> headers, int status, String message) {
        client.get().uri(path).headers(headers).exchange().expectStatus().isEqualTo(status)
                .expectBody().jsonPath("$.message").isEqualTo(message);
    }

    private static Consumer<HttpHeaders> bearer(String token) {
        return headers -> headers.setBearerAuth(token);
    }

    private static String jwt(PrivateKey key, long expiresAt) throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // Header and payload are base64url without padding, joined by a dot. The signature covers
        // exactly those ASCII bytes with SHA256withRSA, matching alg RS256.
        String content = encoder.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(("{\"sub\":\"u-jwt\",\"exp\":" + expiresAt + "}").getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + encoder.encodeToString(signature.sign());
    }

    /**
     * Builders for the plugin KV JSON: a binding of a scope to one plugin, a plugin with id, type,
     * order and args, and one key/value arg. Values are inserted as they are, so any quote inside
     * must already be escaped for JSON, as the callers do.
     */
    private static String bind(String scopeType, String scopeValue, String plugin) {
        return "{\"scopeType\":\"" + scopeType + "\",\"scopeValue\":\"" + scopeValue + "\",\"pluginDetails\":[" + plugin + "]}";
    }

    private static String plugin(String id, String type, int order, String args) {
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"order\":" + order + ",\"pluginArgInfos\":[" + args + "]}";
    }

    private static String arg(String key, String value) {
        return "{\"key\":\"" + key + "\",\"value\":\"" + value + "\"}";
    }
}
