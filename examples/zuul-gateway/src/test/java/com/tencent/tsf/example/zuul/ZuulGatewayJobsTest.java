/*
 * Boots the Zuul gateway against a Consul agent and checks each of its jobs end to end through
 * TestRestTemplate. The agent's KV holds the gateway's groups, APIs, wildcard and rewrite rules,
 * plugins and warmup settings, later also unit info, and HTTP and Dubbo providers are registered
 * in it. All of this is set up in the static DynamicPropertySource method, which runs before the
 * context starts, and gatewayDataLoaded waits before each test until the engine's repositories
 * hold the data. Requests go through exchange, which parses every body as JSON; the assertion
 * helpers check the gateway's x-mg headers and its error JSON.
 */
package com.tencent.tsf.example.zuul;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.ecwid.consul.v1.agent.model.NewService;
import com.netflix.loadbalancer.DynamicServerListLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.ConsulServer;
import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;
import com.tencent.tsf.unit.sync.TsfUnitManager;
import com.tencent.tsf.warmup.service.WarmupSettingManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.consts.TsfAlgType;
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.tsf.core.util.TsfSignUtil;

/**
 * The gateway's jobs in Zuul mode against the Consul stand-in (group data in KV, the provider
 * registered there) and a provider behind it, reached through the Ribbon client of its namespace
 * and service.
 */
@SpringBootTest(classes = ZuulGatewayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ZuulGatewayJobsTest {

    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    static final EchoProvider PROVIDER = new EchoProvider();

    /**
     * Built by hand in start rather than autowired, because registrations and KV writes happen
     * before the context exists; register and the tests share it.
     */
    static TsfConsulClient consul;

    /**
     * A port taken from a socket that is closed again, so nothing in the test listens on it; down
     * and listed-2 are registered there.
     */
    static int closedPort;

    /**
     * The public half goes into the jwt plugin config, and the private half signs the tokens made
     * by jwt().
     */
    static KeyPair jwtKeys;

    static final ServiceConfig<EchoService> DUBBO_PROVIDER = new ServiceConfig<>();

    /**
     * JSON fragment for namespace-a (name ns-a) and service provider; APIs carrying it are reached
     * at /<group context>/ns-a/provider/<path>, as in /ga/ns-a/provider/hello.
     */
    static final String NS = "\"namespaceId\":\"namespace-a\",\"namespaceName\":\"ns-a\",\"serviceName\":\"provider\"";

    /**
     * Everything set here, system properties and KV data alike, exists before the gateway starts,
     * so the gateway loads it at boot.
     */
    @DynamicPropertySource
    static void start(DynamicPropertyRegistry registry) throws Exception {
        CONSUL.start(0);
        PROVIDER.start();
        consul = new TsfConsulClient("127.0.0.1", CONSUL.getPort());
        // Registered before the gateway starts, so discovery already lists the provider.
        register("provider", "provider-1", PROVIDER.getPort(), "passing", Map.of());
        System.setProperty("tsf_consul_port", String.valueOf(CONSUL.getPort()));
        System.setProperty("tsf_namespace_id", "namespace-a");
        System.setProperty("trace.log.path", "target/zuul-gateway-test-logs/trace");
        DUBBO_PROVIDER.setApplication(new ApplicationConfig("echo"));
        DUBBO_PROVIDER.setRegistry(new RegistryConfig("consul://127.0.0.1:" + CONSUL.getPort()));
        DUBBO_PROVIDER.setProtocol(new ProtocolConfig("dubbo", -1));
        DUBBO_PROVIDER.setInterface(EchoService.class);
        DUBBO_PROVIDER.setRef(new EchoService.Impl());
        DUBBO_PROVIDER.export();
        // Opening and closing a socket on port 0 yields a concrete free port with nothing behind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        register("down", "down-1", closedPort, "passing", Map.of());
        // Two groups: /ga needs no auth, and /gs needs requests signed with its single enabled
        // secret.
        consul.consulClient().setKVValue("tsf_gateway/gw/group/data", "{\"result\":["
                + "{\"groupId\":\"group-a\",\"groupContext\":\"/ga\",\"authMode\":\"none\"},"
                + "{\"groupId\":\"group-s\",\"groupContext\":\"/gs\",\"authMode\":\"secret\",\"secretList\":["
                + "{\"secretId\":\"sid\",\"secretKey\":\"skey\",\"status\":\"enabled\",\"expiredTime\":\"2999-12-31 00:00:00\"}]}]}");
        // APIs of group-a: /hello, also reachable as /hi through pathMapping, with a 3000 ms
        // timeout; a path variable; a disabled API; /slow with 300 ms against the provider's
        // two-second wait; /down on the unreachable service; an external API on the provider's
        // host; a jwt-protected API; and two Dubbo APIs. Group-s gets its own /hello.
        consul.consulClient().setKVValue("tsf_gateway/gw/api/data", "{\"result\":["
                + "{\"apiId\":\"api-hello\",\"groupId\":\"group-a\",\"path\":\"/hello\",\"pathMapping\":\"/hi\",\"method\":\"GET\"," + NS + ",\"timeout\":3000},"
                + "{\"apiId\":\"api-user\",\"groupId\":\"group-a\",\"path\":\"/users/{id}\",\"method\":\"GET\"," + NS + "},"
                + "{\"apiId\":\"api-off\",\"groupId\":\"group-a\",\"path\":\"/off\",\"method\":\"GET\"," + NS + ",\"usableStatus\":\"disabled\"},"
                + "{\"apiId\":\"api-slow\",\"groupId\":\"group-a\",\"path\":\"/slow\",\"method\":\"GET\"," + NS + ",\"timeout\":300},"
                + "{\"apiId\":\"api-down\",\"groupId\":\"group-a\",\"path\":\"/down\",\"method\":\"GET\",\"namespaceId\":\"namespace-a\","
                + "\"namespaceName\":\"ns-a\",\"serviceName\":\"down\"},"
                + "{\"apiId\":\"api-ext\",\"groupId\":\"group-a\",\"path\":\"/ext/echo\",\"method\":\"GET\"," + NS
                + ",\"apiType\":\"external\",\"host\":\"http://127.0.0.1:" + PROVIDER.getPort() + "\"},"
                + "{\"apiId\":\"api-jwt\",\"groupId\":\"group-a\",\"path\":\"/jwt\",\"method\":\"GET\"," + NS + "},"
                + "{\"apiId\":\"api-dubbo\",\"groupId\":\"group-a\",\"path\":\"/echo\",\"method\":\"POST\",\"namespaceId\":\"namespace-a\","
                + "\"namespaceName\":\"ns-a\",\"serviceName\":\"echo\",\"rpcType\":\"dubbo\",\"rpcExt\":\"{\\\"interfaceName\\\":\\\""
                + EchoService.class.getName() + "\\\",\\\"methodName\\\":\\\"echo\\\",\\\"parameterTypes\\\":\\\"java.util.Map\\\"}\"},"
                + "{\"apiId\":\"api-late\",\"groupId\":\"group-a\",\"path\":\"/late\",\"method\":\"GET\",\"namespaceId\":\"namespace-a\",\"namespaceName\":\"ns-a\","
                + "\"serviceName\":\"late\",\"rpcType\":\"dubbo\",\"rpcExt\":\"{\\\"interfaceName\\\":\\\"late.LateService\\\",\\\"methodName\\\":\\\"hi\\\"}\"},"
                + "{\"apiId\":\"api-s\",\"groupId\":\"group-s\",\"path\":\"/hello\",\"method\":\"GET\"," + NS + "}]}");
        // Routes any GET under /any/ of the provider, even where no API of its own exists.
        consul.consulClient().setKVValue("tsf_gateway/gw/wildcard/data", "{\"result\":["
                + "{\"wildCardId\":\"wc-any\",\"groupId\":\"group-a\",\"wildCardPath\":\"/any/**\",\"method\":\"GET\"," + NS + "}]}");
        // Rewrites, tried in their order: old/ maps onto provider paths, inner/ is blocked, and
        // spaced/ produces a path containing a space, which the errors test expects to fail as an
        // internal error.
        consul.consulClient().setKVValue("tsf_gateway/gw/rewrite/data", "{\"result\":["
                + "{\"regex\":\"^/ga/old/(.*)$\",\"replacement\":\"/ga/ns-a/provider/$1\",\"blocked\":\"N\",\"order\":1},"
                + "{\"regex\":\"^/ga/inner/(.*)$\",\"replacement\":\"/ga/ns-a/provider/secret/$1\",\"blocked\":\"Y\",\"order\":2},"
                + "{\"regex\":\"^/ga/spaced/(.*)$\",\"replacement\":\"/ga/ns-a/provider/a b\",\"blocked\":\"N\",\"order\":3}]}");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        jwtKeys = generator.generateKeyPair();
        // Verifies tokens with the public key and maps the token's sub claim to the x-user header,
        // as runsThePluginsOfAnApi asserts.
        String jwtPlugin = "\"pluginDetails\":[{\"id\":\"p-jwt\",\"type\":\"jwt\",\"order\":1,\"pluginArgInfos\":["
                + "{\"key\":\"publicKey\",\"value\":\"" + Base64.getEncoder().encodeToString(jwtKeys.getPublic().getEncoded()) + "\"},"
                + "{\"key\":\"claimMappingJson\",\"value\":\"{\\\"sub\\\":\\\"x-user\\\"}\"}]}]";
        // Plugins are bound by API id: the jwt plugin on api-jwt and api-dubbo, and a tag plugin
        // adding channel=mini on api-hello.
        consul.consulClient().setKVValue("tsf_gateway/common/plugin/data", "{\"result\":[{\"scopeType\":\"api\",\"scopeValue\":\"api-jwt\","
                + jwtPlugin + "},{\"scopeType\":\"api\",\"scopeValue\":\"api-dubbo\"," + jwtPlugin + "},{\"scopeType\":\"api\",\"scopeValue\":\"api-hello\","
                + "\"pluginDetails\":[{\"id\":\"p-tag\",\"type\":\"tag\",\"order\":1,\"pluginArgInfos\":[{\"key\":\"tagJson\",\"value\":\"{\\\"channel\\\":\\\"mini\\\"}\"}]}]}]}");
        // Group-w warms up over 60 s with curvature 2; the warmup test's weight arithmetic rests
        // on these values.
        consul.consulClient().setKVValue("warmup/namespace-a/group-w/data", "enabled: true\nwarmupTime: 60\ncurvature: 2\n");
        System.setProperty("tsf_group_id", "gw");
        System.setProperty("tsf_instance_id", "gw-node-1");
        System.setProperty("tsf_gateway_repo_prefix", Files.createTempDirectory("gateway-repo") + "/");
        // The discovery cache is enabled, synchronous and in a temp directory; the ribbon test
        // relies on it once Consul no longer lists the passing instances.
        registry.add("spring.cloud.consul.port", CONSUL::getPort);
        registry.add("tsf_event_master_port", () -> closedPort);
        registry.add("tsf.discovery.cache.enabled", () -> "true");
        registry.add("tsf.discovery.cache.sync", () -> "true");
        String cacheDir = Files.createTempDirectory("discovery-cache").toString();
        registry.add("tsf.discovery.cache.file-path", () -> cacheDir);
    }

    /**
     * Registers an instance on the local host, in namespace-a by default, with a TTL check in the
     * given status. Meta entries are added after the default, so a TSF_NAMESPACE_ID in meta
     * overrides it, as the unit test does for namespace-b.
     */
    static void register(String name, String id, int port, String status, Map<String, String> meta) {
        NewService service = new NewService();
        service.setName(name);
        service.setId(id);
        service.setAddress("127.0.0.1");
        service.setPort(port);
        Map<String, String> all = new HashMap<>(Map.of("TSF_NAMESPACE_ID", "namespace-a"));
        all.putAll(meta);
        service.setMeta(all);
        NewService.Check check = new NewService.Check();
        // A one-hour TTL keeps the given status for the whole run without heartbeats.
        check.setTtl("3600s");
        check.setStatus(status);
        service.setCheck(check);
        consul.consulClient().agentServiceRegister(service);
    }

    /**
     * The engine is destroyed first, then the Dubbo export is withdrawn, then the HTTP provider
     * and Consul are stopped.
     */
    @AfterAll
    static void stop() {
        GatewayEngine.getEngine().destroy();
        DUBBO_PROVIDER.unexport();
        PROVIDER.stop();
        CONSUL.stop();
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    SpringClientFactory clientFactory;

    /**
     * await does not fail on timeout, so data that never loads shows up as failing assertions
     * inside the test.
     */
    @BeforeEach
    void gatewayDataLoaded() throws InterruptedException {
        GatewayEngine engine = GatewayEngine.getEngine();
        await(() -> engine.getConsulGroupRepo().getGroup("/gs") != null && engine.getConsulGroupApiRepo().getNamespace("ns-a") != null
                && engine.getConsulPathRewriteRepo().getPathRewrites() != null && engine.getConsulPathWildcardRepo().getPathWildcardRules() != null
                && engine.getConsulPluginInstanceRepo().getApiPluginInfo("api-jwt") != null);
    }

    @Test
    void routesGroupApisToTheProviderWithTheGatewayHeaders() {
        // The echo shows the gateway stripped /ga/ns-a/provider, kept the query and passed the
        // API's timeout on as x-mg-timeout.
        ResponseEntity<JsonNode> response = get("/ga/ns-a/provider/hello?x=1", headers -> { });
        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        assertThat(response.getHeaders().getFirst("x-mg-node")).isEqualTo("gw-node-1");
        assertThat(response.getHeaders().getFirst("x-mg-code")).isEqualTo("200");
        assertThat(response.getHeaders().getFirst("x-mg-traceid")).isNotEmpty().isEqualTo(response.getHeaders().getFirst("X-Request-Id"));
        assertThat(response.getHeaders()).containsKeys("x-mg-timestamp", "x-mg-span");
        assertThat(response.getBody().get("path").asText()).isEqualTo("/hello");
        assertThat(response.getBody().get("query").asText()).isEqualTo("x=1");
        assertThat(response.getBody().get("headers").get("x-mg-timeout").asText()).isEqualTo("3000");
        // a path mapping, an Ant wildcard API, a service wildcard rule
        assertProviderPath("/ga/hi", "/hello");
        assertProviderPath("/ga/ns-a/provider/users/42", "/users/42");
        assertProviderPath("/ga/ns-a/provider/any/thing", "/any/thing");
    }

    @Test
    void rewritesThePathBeforeLookupAndRefusesABlockedOne() {
        // old/hello is rewritten to the provider's /hello before the API lookup.
        assertProviderPath("/ga/old/hello", "/hello");
        // The blocked rule's target, when called directly, is refused with a 500 whose error is
        // the default text, not a gateway code.
        assertError("/ga/ns-a/provider/secret/x", 500, "Internal Server Error");
    }

    @Test
    void proxiesAnExternalApiToItsHost() {
        // The external API's host is the provider itself, so the echoed path is the API path
        // unchanged.
        assertProviderPath("/ga/ext/echo", "/ext/echo");
    }

    @Test
    void checksTheSignatureOfASecretGroup() {
        // A valid sign over nonce n-1 made with the group's secret passes; with no auth headers
        // the call is a bad request, and a wrong sign is an auth failure.
        String sign = TsfSignUtil.generate("n-1", "sid", "skey", TsfAlgType.HMAC_SHA_256);
        assertThat(get("/gs/ns-a/provider/hello", signed("sid", "n-1", sign)).getStatusCodeValue()).isEqualTo(200);
        assertError("/gs/ns-a/provider/hello", headers -> { }, 400, "GatewayBadRequest[20000]");
        assertError("/gs/ns-a/provider/hello", signed("sid", "n-1", "wrong"), 401, "GatewayAuthFailed[30000]");
    }

    @Test
    void answersErrorsAsJson() {
        // /nope matches no group context (400), a known group with an unknown path gives 404, and
        // the disabled API gives 403.
        assertError("/nope/x", 400, "GatewayBadRequest[20000]");
        assertError("/ga/ns-a/provider/nope", 404, "GatewayRequestNotFound[40000]");
        assertError("/ga/ns-a/provider/off", 403, "GatewayRequestForbidden[30002]");
        // a failure before the request's path is known
        assertError("/ga/spaced/x", 500, "GatewayInternalError[10000]");
        // the API's 300 ms timeout, and an instance that refuses connections
        ResponseEntity<JsonNode> timeout = get("/ga/ns-a/provider/slow", headers -> { });
        assertThat(timeout.getStatusCodeValue()).isEqualTo(504);
        assertThat(timeout.getBody().get("error").asText()).isEqualTo("TIMEOUT");
        assertThat(timeout.getBody().get("message").asText()).isEqualTo("Read timed out");
        // The unreachable instance surfaces as a 500 naming Ribbon's ClientException, and the
        // body's requestId matches the trace id header.
        ResponseEntity<JsonNode> down = get("/ga/ns-a/down/down", headers -> { });
        assertThat(down.getStatusCodeValue()).isEqualTo(500);
        assertThat(down.getBody().get("exception").asText()).isEqualTo("com.netflix.client.ClientException");
        assertThat(down.getBody().get("requestId").asText()).isEqualTo(down.getHeaders().getFirst("x-mg-traceid"));
    }

    @Test
    void runsThePluginsOfAnApi() throws Exception {
        String jwt = jwt();
        // The token's sub claim u-jwt reaches the provider as x-user; without a token the call
        // gets 401.
        ResponseEntity<JsonNode> response = get("/ga/ns-a/provider/jwt", headers -> headers.setBearerAuth(jwt));
        assertThat(response.getBody().get("headers").get("x-user").asText()).isEqualTo("u-jwt");
        assertError("/ga/ns-a/provider/jwt", 401, "GatewayAuthFailed[30000]");
        // the tag plugin's tags, and the gateway as the upstream service, reach the service
        JsonNode carried = get("/ga/hi", headers -> { }).getBody().get("headers");
        // Both headers arrive as URL-encoded JSON, so they are decoded before matching.
        assertThat(URLDecoder.decode(carried.get("tsf-tags").asText(), StandardCharsets.UTF_8)).contains("\"key\":\"channel\",\"value\":\"mini\"");
        assertThat(URLDecoder.decode(carried.get("tsf-metadata").asText(), StandardCharsets.UTF_8)).contains("\"serviceName\":\"zuul-gateway\"");
    }

    @Test
    void callsTheDubboServiceOfADubboApiAfterItsPlugins() throws Exception {
        String jwt = jwt();
        // The JSON body becomes the Map argument of echo, and the answer wraps the result in code
        // and data; the echoed flag shows the call reached the service. Without a token, the same
        // call is refused by the API's jwt plugin.
        ResponseEntity<JsonNode> response = exchange(HttpMethod.POST, "/ga/ns-a/echo/echo", headers -> {
            headers.setBearerAuth(jwt);
            headers.setContentType(MediaType.APPLICATION_JSON);
        }, "{\"name\":\"json\"}");
        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        assertThat(response.getBody().get("code").asInt()).isEqualTo(200);
        assertThat(response.getBody().get("data").get("name").asText()).isEqualTo("json");
        assertThat(response.getBody().get("data").get("echoed").asBoolean()).isTrue();
        ResponseEntity<JsonNode> refused = exchange(HttpMethod.POST, "/ga/ns-a/echo/echo",
                headers -> headers.setContentType(MediaType.APPLICATION_JSON), "{\"name\":\"json\"}");
        assertThat(refused.getStatusCodeValue()).isEqualTo(401);
    }

    @Test
    void refusesADubboApiCallWithNoArgument() throws Exception {
        String jwt = jwt();
        ResponseEntity<JsonNode> response = exchange(HttpMethod.POST, "/ga/ns-a/echo/echo", headers -> {
            headers.setBearerAuth(jwt);
            headers.setContentType(MediaType.TEXT_PLAIN);
        }, null);
        // A missing body with a text content type leaves echo without an argument, which is
        // answered as 400.
        assertThat(response.getStatusCodeValue()).isEqualTo(400);
        assertThat(response.getBody().get("error").asText()).isEqualTo("GatewayBadRequest[20000]");
    }

    @Test
    void callsADubboProviderRegisteredAfterTheApiDataLoad() throws InterruptedException {
        // A generic provider of late.LateService, exported only after the gateway loaded its APIs;
        // the answer is "late " plus the method name hi taken from the API's rpcExt.
        ServiceConfig<GenericService> late = new ServiceConfig<>();
        late.setApplication(new ApplicationConfig("late"));
        late.setRegistry(DUBBO_PROVIDER.getRegistry());
        late.setProtocol(new ProtocolConfig("dubbo", -1));
        late.setInterface("late.LateService");
        late.setRef((method, types, args) -> "late " + method);
        late.export();
        try {
            // Polls until the gateway finds the new provider, since the await itself gives up
            // silently.
            await(() -> get("/ga/ns-a/late/late?x=1", headers -> { }).getStatusCodeValue() == 200);
            assertThat(get("/ga/ns-a/late/late?x=1", headers -> { }).getBody().path("data").asText()).isEqualTo("late hi");
        } finally {
            // Unexported even when an assertion fails, so the provider does not stay registered
            // for other tests.
            late.unexport();
        }
    }

    @Test
    void routesASignedUnitCallToItsDestination() throws InterruptedException {
        // the gateway's service turns unit routing on: every call then needs a unit
        consul.consulClient().setKVValue("unit/unitInfo/namespace-a/zuul-gateway/data", "[{\"id\":\"unit-1\",\"tsfId\":\"tsf-1\","
                + "\"type\":\"unit\",\"serviceName\":\"zuul-gateway\",\"unitSecretList\":[{\"secretKey\":\"s3cret\","
                + "\"expiredTime\":\"2099-01-01 00:00:00\"}],\"unitNamespaceList\":[{\"tsfId\":\"tsf-1\",\"namespaceId\":\"namespace-a\","
                + "\"unitId\":\"unit-a\"},{\"tsfId\":\"tsf-1\",\"namespaceId\":\"namespace-b\",\"unitId\":\"unit-b\"}]}]");
        // Unit routing takes effect only once the loader has picked up the gateway's unit info.
        await(() -> TsfUnitManager.getUnitInfo("namespace-a", "zuul-gateway") != null);
        Map<String, String> attrs = new LinkedHashMap<>();
        attrs.put("tsf-unit-nonce", "1");
        // The sign covers Unit_<nonce>_<tsfId>_<namespaceId> with the unit's key, matching the
        // header fields nonce 1, tsf-1 and namespace-b.
        attrs.put("tsf-unit-sign", TsfSignUtil.generate("Unit_1_tsf-1_namespace-b", "s3cret", TsfAlgType.HMAC_SHA_256));
        attrs.put("tsf-unit-dest-tsf-id", "tsf-1");
        attrs.put("tsf-unit-dest-namespace-id", "namespace-b");
        attrs.put("tsf-unit-dest-namespace-name", "ns-b");
        attrs.put("tsf-unit-dest-service-name", "provider");
        String header = URLEncoder.encode(JacksonSerializer.serializer.serialize(attrs), StandardCharsets.UTF_8);
        // A second provider instance, moved into namespace-b through the meta override.
        register("provider", "provider-b", PROVIDER.getPort(), "passing", Map.of("TSF_NAMESPACE_ID", "namespace-b"));
        ResponseEntity<JsonNode> response = get("/any/path", headers -> headers.set("TSF-Unit", header));
        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        assertThat(response.getBody().get("path").asText()).isEqualTo("/any/path");
        // The same header with a forged sign is refused with a 500.
        attrs.put("tsf-unit-sign", "forged");
        String forged = URLEncoder.encode(JacksonSerializer.serializer.serialize(attrs), StandardCharsets.UTF_8);
        assertError("/any/path", headers -> headers.set("TSF-Unit", forged), 500, "Internal Server Error");
        // Removing the unit info turns unit routing off again, so later tests need not carry a
        // unit.
        consul.consulClient().deleteKVValue("unit/unitInfo/namespace-a/zuul-gateway/data");
        await(() -> TsfUnitManager.getUnitInfo("namespace-a", "zuul-gateway") == null);
        // the call was sent to one of the instances of namespace-b only
        assertThat(clientFactory.getLoadBalancer("namespace-b/provider").getAllServers())
                .extracting(server -> ((ConsulServer) server).getHealthService().getService().getId()).containsExactly("provider-b");
    }

    @Test
    void ribbonServesThePassingInstancesAndItsSavedCopyWhenNoneIsLeft() {
        register("listed", "listed-1", PROVIDER.getPort(), "passing", Map.of());
        register("listed", "listed-2", closedPort, "passing", Map.of());
        // listed-3 is critical and is not served; listed-2 is passing but sits on closedPort.
        register("listed", "listed-3", PROVIDER.getPort() + 1, "critical", Map.of());
        DynamicServerListLoadBalancer<?> balancer = (DynamicServerListLoadBalancer<?>) clientFactory.getLoadBalancer("namespace-a/listed");
        assertThat(balancer.getAllServers()).extracting(Server::getPort).containsExactlyInAnyOrder(PROVIDER.getPort(), closedPort);
        // After these two are deregistered, Consul lists only the critical instance.
        consul.consulClient().agentServiceDeregister("listed-1");
        consul.consulClient().agentServiceDeregister("listed-2");
        balancer.updateListOfServers();
        // from the disk copy, less the instance that no longer answers
        assertThat(balancer.getAllServers()).extracting(Server::getPort).containsExactly(PROVIDER.getPort());
    }

    @Test
    void warmupGivesAnInstanceASmallerShareWhileItWarmsUp() throws InterruptedException {
        long now = System.currentTimeMillis();
        // warm-old started an hour ago, well past the 60 s warmup; warm-new started 30 s ago,
        // halfway through it.
        register("warm", "warm-old", 10001, "passing", Map.of("TSF_GROUP_ID", "group-w", "TSF_START_TIME", String.valueOf(now - 3600_000)));
        register("warm", "warm-new", 10002, "passing", Map.of("TSF_GROUP_ID", "group-w", "TSF_START_TIME", String.valueOf(now - 30_000)));
        await(() -> WarmupSettingManager.getWarmupSetting(TsfContext.getNamespaceId(), "group-w") != null);
        ILoadBalancer balancer = clientFactory.getLoadBalancer("namespace-a/warm");
        int warming = 0;
        // Over 2000 picks, warm-new's expected share is 2000 × 25 / 125 = 400; the 300 to 500
        // window allows for randomness.
        for (int i = 0; i < 2000; i++) {
            warming += balancer.chooseServer(null).getPort() == 10002 ? 1 : 0;
        }
        // weights 100 and ceil((30 s / 60 s)^2 * 100) = 25: a fifth of the calls
        assertThat(warming).isBetween(300, 500);
    }

    /**
     * Polls every 50 ms for up to ten seconds and returns silently on timeout, leaving any failure
     * to the caller's assertions.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * Builds an RS256 JWT by hand: the base64url header and claims (sub u-jwt, exp ten minutes
     * ahead in epoch seconds) are joined by a dot and signed with SHA256withRSA over their ASCII
     * bytes.
     */
    private static String jwt() throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String content = encoder.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(("{\"sub\":\"u-jwt\",\"exp\":" + (System.currentTimeMillis() / 1000 + 600) + "}").getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(jwtKeys.getPrivate());
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + encoder.encodeToString(signature.sign());
    }

    private ResponseEntity<JsonNode> get(String path, Consumer<HttpHeaders> headers) {
        return exchange(HttpMethod.GET, path, headers, null);
    }

    /**
     * TestRestTemplate does not throw on error statuses, so every body, error or not, is parsed as
     * JSON; a body that cannot be parsed fails the test with that body as the message.
     */
    private ResponseEntity<JsonNode> exchange(HttpMethod method, String path, Consumer<HttpHeaders> headers, String body) {
        HttpHeaders requestHeaders = new HttpHeaders();
        headers.accept(requestHeaders);
        ResponseEntity<String> response = rest.exchange(path, method, new HttpEntity<>(body, requestHeaders), String.class);
        try {
            return new ResponseEntity<>(new ObjectMapper().readTree(response.getBody()), response.getHeaders(), response.getStatusCode());
        } catch (IOException e) {
            throw new AssertionError(response.getBody(), e);
        }
    }

    private void assertProviderPath(String gatewayPath, String providerPath) {
        ResponseEntity<JsonNode> response = get(gatewayPath, headers -> { });
        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        assertThat(response.getBody().get("path").asText()).isEqualTo(providerPath);
    }

    private void assertError(String path, int status, String error) {
        assertError(path, headers -> { }, status, error);
    }

    /**
     * Checks the status three ways (HTTP status, x-mg-code header, status field in the JSON), then
     * the error name and a non-empty requestId.
     */
    private void assertError(String path, Consumer<HttpHeaders> headers, int status, String error) {
        ResponseEntity<JsonNode> response = get(path, headers);
        assertThat(response.getStatusCodeValue()).isEqualTo(status);
        assertThat(response.getHeaders().getFirst("x-mg-code")).isEqualTo(String.valueOf(status));
        assertThat(response.getBody().get("status").asInt()).isEqualTo(status);
        assertThat(response.getBody().get("error").asText()).isEqualTo(error);
        assertThat(response.getBody().get("requestId").asText()).isNotEmpty();
    }

    /**
     * Auth headers for a secret-group call; the algorithm is fixed to HMAC_SHA_256, which is the
     * algorithm the test's signs are made with.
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
