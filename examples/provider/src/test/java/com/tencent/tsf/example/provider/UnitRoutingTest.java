/*
 * Exercises the provider app's unit routing end to end. Unit info and rules are written into the
 * Consul agent's KV store, and the tests poll TsfUnitManager until its loaders reflect them. Calls
 * made through the app's /unit/rest and /unit/feign endpoints then land on one of two local
 * HttpServers, which record in SEEN the path and TSF-Unit header they received. Each test starts
 * from the KV state restored in unitsOfNamespaceA. The gateway test feeds a recorded header back
 * into TsfUnitService to check how signature, namespace and expiry are handled.
 */
package com.tencent.tsf.example.provider;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;
import com.tencent.tsf.unit.exception.TsfUnitException;
import com.tencent.tsf.unit.model.TsfUnitInfo;
import com.tencent.tsf.unit.model.proxy.TsfUnitProxyInfo;
import com.tencent.tsf.unit.service.TsfUnitService;
import com.tencent.tsf.unit.sync.TsfUnitManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.tsf.core.consts.TsfAlgType;
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.tsf.core.util.TsfSignUtil;

/**
 * Unit routing from rules in Consul KV: calls whose unit tags hit a rule for another namespace go to
 * that unit's gateway service ("unit-gw") with a signed TSF-Unit header, others to the peer.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "provider.peer=peer", "server.error.include-message=always"})
class UnitRoutingTest {

    // Shared by every test; started once in consul() and stopped in stop(), so the port published
    // from it stays valid for the whole context.
    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    /** What the unit gateway and the peer were last sent: the path and the TSF-Unit header. */
    static final Map<String, String> SEEN = new ConcurrentHashMap<>();

    // Bound while the class loads, so its port exists before unitGatewayAndPeer reads it; it
    // answers with the body unit-gw, so the endpoint's result shows which server a call reached.
    static final HttpServer GATEWAY = server("unit-gw");

    // Answers with the body peer; a call that skips unit routing ends here.
    static final HttpServer PEER = server("peer");

    // Unit info JSON with one %s for the secret's expiry time: one unit whose gateway service is
    // unit-gw and whose namespace list maps namespace-a and namespace-b to units of tsf-1. It is
    // formatted both for KV writes and, through unitInfo(), for direct refreshes.
    static final String INFO = "[{\"id\": \"unit-1\", \"tsfId\": \"tsf-1\", \"type\": \"unit\", \"serviceName\": \"unit-gw\","
            + " \"unitSecretList\": [{\"secretKey\": \"s3cret\", \"expiredTime\": \"%s\"}],"
            + " \"unitNamespaceList\": [{\"tsfId\": \"tsf-1\", \"namespaceId\": \"namespace-a\", \"unitId\": \"unit-a\"},"
            + " {\"tsfId\": \"tsf-1\", \"namespaceId\": \"namespace-b\", \"unitId\": \"unit-b\"}]}]";

    // YAML rule list with one %s for the tag value: a call whose user tag equals that value is
    // sent to namespace-b of tsf-1. With bob, user=bob hits the rule and user=zoe hits none.
    static final String RULE = "- id: rule-1\n  unitRuleItemList:\n  - relationship: AND\n    destTsfId: tsf-1\n"
            + "    destNamespaceId: namespace-b\n    destNamespaceName: b\n"
            + "    unitRuleTagList: [{tagField: user, tagOperator: EQUAL, tagValue: %s}]\n";

    // the agent's port as a system property: the bootstrap context, which holds the Consul client, reads it
    @BeforeAll
    static void consul() throws IOException {
        CONSUL.start(0);
        System.setProperty("spring.cloud.consul.port", String.valueOf(CONSUL.getPort()));
    }

    // Makes the service names unit-gw and peer resolve through simple discovery to the two local
    // servers; the suppliers read the ports already bound by the static initialisers.
    @DynamicPropertySource
    static void unitGatewayAndPeer(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.discovery.client.simple.instances.unit-gw[0].uri",
                () -> "http://127.0.0.1:" + GATEWAY.getAddress().getPort());
        registry.add("spring.cloud.discovery.client.simple.instances.peer[0].uri",
                () -> "http://127.0.0.1:" + PEER.getAddress().getPort());
    }

    // Runs once after all tests; stop(0) closes each HttpServer without waiting for exchanges
    // still open.
    @AfterAll
    static void stop() {
        CONSUL.stop();
        GATEWAY.stop(0);
        PEER.stop(0);
    }

    // The app's own Consul client, used to write and delete the KV entries that its loaders watch.
    @Autowired
    TsfConsulClient consul;

    @Autowired
    TestRestTemplate rest;

    // Tests delete the info or switch the rule to carol, so both are rewritten before every test.
    @BeforeEach
    void unitsOfNamespaceA() {
        // The expiry formatted in here is one the gateway test treats as still valid.
        consul.consulClient().setKVValue("unit/unitInfo/namespace-a/data", String.format(INFO, "2099-01-01 00:00:00"));
        consul.consulClient().setKVValue("unit/unitRule/unit-1/data", String.format(RULE, "bob"));
        // Waiting for bob also covers a previous test that left carol loaded; SEEN is cleared only
        // afterwards, so hits from earlier calls cannot reach the assertions.
        await(() -> "bob".equals(ruleTagValue()));
        SEEN.clear();
    }

    @Test
    void loadersFollowTheUnitInfoAndRulesInKv() {
        // While namespace-a has unit info, unit routing is on.
        assertThat(TsfUnitManager.isOpenUnit()).isTrue();
        assertThat(TsfUnitManager.getUnitInfo("namespace-a").get(0).getServiceName()).isEqualTo("unit-gw");

        // Changing only the tag value shows the rule loader follows updates, not just the first
        // write.
        consul.consulClient().setKVValue("unit/unitRule/unit-1/data", String.format(RULE, "carol"));
        await(() -> "carol".equals(ruleTagValue()));

        // Deleting the info key drops the namespace's unit info and with it turns unit routing
        // off.
        consul.consulClient().deleteKVValue("unit/unitInfo/namespace-a/data");
        await(() -> TsfUnitManager.getUnitInfo("namespace-a") == null);
        assertThat(TsfUnitManager.isOpenUnit()).isFalse();
    }

    @Test
    void restTemplateCallsGoToTheUnitOfTheirTags() {
        // bob hits the rule, so the call goes to unit-gw instead of the peer, and its header must
        // name peer as the destination service in namespace-b.
        assertThat(rest.getForObject("/unit/rest?user=bob", String.class)).isEqualTo("unit-gw");
        assertSignedFor("peer", SEEN.get("unit-gw"));

        // zoe hits no rule while routing is on, so the call fails with 500;
        // server.error.include-message=always lets the library's message through to the body.
        ResponseEntity<String> noRule = rest.getForEntity("/unit/rest?user=zoe", String.class);
        assertThat(noRule.getStatusCodeValue()).isEqualTo(500);
        assertThat(noRule.getBody()).contains("unit rule is not exists or not hit rule info");

        // Without unit info, the same unmatched call goes straight to the peer with no TSF-Unit
        // header, which the handler records as the text null.
        consul.consulClient().deleteKVValue("unit/unitInfo/namespace-a/data");
        await(() -> TsfUnitManager.getUnitInfo("namespace-a") == null);
        SEEN.clear();
        assertThat(rest.getForObject("/unit/rest?user=zoe", String.class)).isEqualTo("peer");
        assertThat(SEEN).containsEntry("peer", "/hello null").doesNotContainKey("unit-gw");
    }

    @Test
    void feignCallsGoToTheUnitOfTheirRuleGeneratorTags() {
        assertThat(rest.getForObject("/unit/feign?user=bob", String.class)).isEqualTo("unit-gw");
        assertSignedFor("peer", SEEN.get("unit-gw"));

        ResponseEntity<String> noRule = rest.getForEntity("/unit/feign?user=zoe", String.class);
        assertThat(noRule.getStatusCodeValue()).isEqualTo(500);
        assertThat(noRule.getBody()).contains("unit rule is not exists or not hit rule info");
        // The unmatched Feign call fails before any request reaches the peer.
        assertThat(SEEN).doesNotContainKey("peer");
    }

    @Test
    void unitGatewayChecksTheNamespaceSignatureAndSecretExpiry() {
        // Loads the info directly for namespace-a and service provider, so the gateway-side checks
        // below have a unit to verify against; it is removed at the end of the test.
        TsfUnitManager.refreshUnitInfo("namespace-a", "provider", unitInfo("2099-01-01 00:00:00"));
        TsfUnitService service = TsfUnitService.getInstance();
        assertThat(rest.getForObject("/unit/rest?user=bob", String.class)).isEqualTo("unit-gw");
        // Drops the "/hello " prefix that the server handler writes before the header, leaving the
        // URL-encoded JSON header.
        String header = SEEN.get("unit-gw").substring("/hello ".length());

        // The header as sent passes and yields an ms_unit_route to peer in namespace-b.
        TsfUnitProxyInfo proxy = service.checkUnitProxyRuleForGateway(header);
        assertThat(proxy.getUnitType()).isEqualTo("ms_unit_route");
        assertThat(proxy.getDestServiceName()).isEqualTo("peer");
        assertThat(proxy.getDestNamespaceId()).isEqualTo("namespace-b");

        Map<String, String> attrs = attrs(header);
        // A signature made with a different key must fail verification.
        attrs.put("tsf-unit-sign", TsfSignUtil.generate("Unit_1_tsf-1_namespace-b", "other", TsfAlgType.HMAC_SHA_256));
        assertThatThrownBy(() -> service.checkUnitProxyRuleForGateway(encode(attrs)))
                .isInstanceOf(TsfUnitException.class).hasMessage("unit sign verify failed");

        // Here the sign is valid, following Unit_<nonce>_<tsfId>_<namespaceId>, so the refusal
        // comes from namespace-x not being in the unit's namespace list.
        attrs.put("tsf-unit-dest-namespace-id", "namespace-x");
        attrs.put("tsf-unit-sign", TsfSignUtil.generate("Unit_" + attrs.get("tsf-unit-nonce") + "_tsf-1_namespace-x",
                "s3cret", TsfAlgType.HMAC_SHA_256));
        assertThatThrownBy(() -> service.checkUnitProxyRuleForGateway(encode(attrs)))
                .isInstanceOf(TsfUnitException.class).hasMessageContaining("not contains destNamespaceId");

        // Reloading the same info with a past expiry makes the original, correctly signed header
        // fail on the expired secret.
        TsfUnitManager.refreshUnitInfo("namespace-a", "provider", unitInfo("2020-01-01 00:00:00"));
        assertThatThrownBy(() -> service.checkUnitProxyRuleForGateway(header))
                .isInstanceOf(TsfUnitException.class).hasMessage("unit secretKey is expired");
        TsfUnitManager.removeUnitInfo("namespace-a", "provider");
    }

    // Checks that a recorded gateway hit carried a header for destService in namespace-b of tsf-1.
    // It recomputes the HMAC-SHA256 sign from the header's own nonce and the unit's key, so the
    // check does not depend on the nonce's value.
    private static void assertSignedFor(String destService, String seen) {
        assertThat(seen).startsWith("/hello ");
        Map<String, String> attrs = attrs(seen.substring("/hello ".length()));
        assertThat(attrs).containsEntry("tsf-unit-dest-service-name", destService)
                .containsEntry("tsf-unit-dest-namespace-id", "namespace-b").containsEntry("tsf-unit-dest-tsf-id", "tsf-1");
        assertThat(attrs.get("tsf-unit-sign")).isEqualTo(TsfSignUtil.generate(
                "Unit_" + attrs.get("tsf-unit-nonce") + "_tsf-1_namespace-b", "s3cret", TsfAlgType.HMAC_SHA_256));
    }

    // URL-decodes the header, then parses its JSON; the HashMap copy stays mutable so single
    // fields can be replaced.
    private static Map<String, String> attrs(String header) {
        return new HashMap<>(JacksonSerializer.serializer.deserialize(URLDecoder.decode(header, StandardCharsets.UTF_8),
                new TypeReference<Map<String, String>>() {
                }));
    }

    // Inverse of attrs: serialises to JSON, then URL-encodes, giving the same form the header
    // travels in.
    private static String encode(Map<String, String> attrs) {
        return URLEncoder.encode(JacksonSerializer.serializer.serialize(attrs), StandardCharsets.UTF_8);
    }

    // Turns INFO, formatted with the given expiry, into the list that refreshUnitInfo takes.
    private static List<TsfUnitInfo> unitInfo(String expiredTime) {
        return JacksonSerializer.serializer.deserialize(String.format(INFO, expiredTime),
                new TypeReference<List<TsfUnitInfo>>() {
                });
    }

    // Null while no rule is loaded for namespace-a; otherwise the first tag of the first item of
    // the first rule, which is the %s of RULE.
    private static String ruleTagValue() {
        return TsfUnitManager.getUnitRuleInfo("namespace-a") == null ? null : TsfUnitManager.getUnitRuleInfo("namespace-a")
                .get(0).getUnitRuleItemList().get(0).getUnitRuleTagList().get(0).getTagValue();
    }

    // Polls every 50 ms for up to ten seconds; on timeout the assertion fails with its description
    // instead of hanging the test.
    private static void await(Supplier<Boolean> condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.get()) {
            assertThat(System.currentTimeMillis()).as("waited for the KV loaders").isLessThan(end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Binds to a free port chosen by the OS. The handler records under name the path, a space and
    // the first TSF-Unit header, then answers 200 with the name as body. The IOException is
    // wrapped because a static initialiser cannot throw it.
    private static HttpServer server(String name) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                SEEN.put(name, exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("TSF-Unit"));
                byte[] body = name.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
