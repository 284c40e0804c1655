package com.tencent.tsf.example.provider;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.NewService;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tsf.TsfCommonGovernanceAutoConfiguration;
import com.tencent.tsf.femas.adaptor.tsf.governance.lane.TsfLaneFilter;
import com.tencent.tsf.femas.adaptor.tsf.governance.router.TsfRouteManager;
import com.tencent.tsf.femas.adaptor.tsf.governance.router.affinity.TsfRouteAffinityManager;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.governance.route.RouterRuleManager;
import com.tencent.tsf.loadbalancer.TsfBlockingLoadBalancerClient;
import com.tencent.tsf.loadbalancer.TsfWeightRandomSpringCloudLoadbalancer;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;
import com.tencent.tsf.warmup.service.WarmupSettingManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.core.RoundRobinLoadBalancer;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.cloud.tsf.circuitbreaker.exception.TsfCircuitBreakerException;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * The provider calls peers registered in the Consul stand-in, each instance a small server that
 * answers with its name and the path it was called on: "peer" (p1, p2 in namespace-a, p3 in
 * namespace-b), "warm" (one old instance and two in their warm-up window), "plain" and "flaky" (it
 * fails while FLAKY is set). Governance rules go into KV as the README says.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "provider.peer=peer")
class PeerCallsTest {

    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    /**
     * Every server started by peer(), stopped in stop().
     */
    static final List<HttpServer> SERVERS = new ArrayList<>();

    /** The TSF-System-Tags header each instance was last called with. */
    static final Map<String, String> SYSTEM_TAGS = new ConcurrentHashMap<>();

    /**
     * Read only for instances whose id starts with f, which here is f1 alone; cleared once, by the
     * breaker test, to let f1 recover.
     */
    static final AtomicBoolean FLAKY = new AtomicBoolean(true);

    /**
     * Static so the static setup and every test share one client for registration and KV writes.
     */
    static ConsulClient consul;

    @BeforeAll
    static void consulAndPeers() throws IOException {
        CONSUL.start(0);
        System.setProperty("spring.cloud.consul.port", String.valueOf(CONSUL.getPort()));
        consul = new ConsulClient("127.0.0.1", CONSUL.getPort());
        // One clock reading for all start times keeps the offsets exact: w-10 started 100 s before
        // it, w-70 700 s before, and the rest an hour before.
        long now = System.currentTimeMillis();
        peer("peer", "p1", "namespace-a", "group-a1", now - 3_600_000);
        peer("peer", "p2", "namespace-a", "group-a2", now - 3_600_000);
        peer("peer", "p3", "namespace-b", "group-b", now - 3_600_000);
        peer("warm", "w-old", "namespace-a", "group-w", now - 3_600_000);
        peer("warm", "w-10", "namespace-a", "group-w", now - 100_000);
        peer("warm", "w-70", "namespace-a", "group-w", now - 700_000);
        peer("plain", "plain-1", "namespace-a", "group-a1", now - 3_600_000);
        peer("flaky", "f1", "namespace-a", "group-f", now - 3_600_000);
        // A warm-up setting for group-w only, so the warm instances and no others have their
        // weights lowered.
        consul.setKVValue("warmup/namespace-a/group-w/data", "enabled: true\nwarmupTime: 1000\ncurvature: 2\nenabledProtection: false\n");
    }

    @AfterAll
    static void stop() {
        CONSUL.stop();
        SERVERS.forEach(server -> server.stop(0));
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    LoadBalancerClient loadBalancerClient;

    @Autowired
    LoadBalancerClientFactory loadBalancerClientFactory;

    @Autowired
    ConfigurableEnvironment environment;

    @Autowired
    RestTemplate loadBalancedRestTemplate;

    @Test
    void callsSpreadOverThePeerInstancesThroughRestTemplateAndFeign() {
        assertThat(loadBalancerClient).isInstanceOf(TsfBlockingLoadBalancerClient.class);
        assertThat(loadBalancerClientFactory.getInstance("peer")).isInstanceOf(TsfWeightRandomSpringCloudLoadbalancer.class);
        // p3 never answers, because the calls stay in namespace-a; 16 calls give both p1 and p2 a
        // chance to be picked.
        assertThat(calls(null, 16)).containsExactly("p1", "p2");
        assertThat(names(16, () -> rest.getForObject("/peer/feign", String.class))).containsExactly("p1", "p2");
    }

    // weights 100 (w-old), ceil(0.7^2 * 100) = 49 (w-70), ceil(0.1^2 * 100) = 1 (w-10)
    @Test
    void instancesInTheirWarmupWindowGetASmallerShare() {
        // The setting in KV is loaded asynchronously; choosing before it arrives would weigh all
        // three instances the same.
        eventually(() -> WarmupSettingManager.getWarmupSetting("group-w") != null);
        Map<String, Integer> chosen = new HashMap<>();
        for (int i = 0; i < 100; i++) {
            chosen.merge(loadBalancerClient.choose("warm").getInstanceId(), 1, Integer::sum);
        }
        // With weights 1 against 49 and 100, w-10 expects about 100 × 1/150 ≈ 0.7 picks, so it may
        // never be chosen and then counts as 0 rather than null.
        assertThat(chosen.getOrDefault("w-10", 0)).isLessThan(chosen.get("w-70"));
        assertThat(chosen.get("w-70")).isLessThan(chosen.get("w-old"));
    }

    // a service's balancer is made when it is first called, with the settings of then
    @Test
    void withTheTsfBalancerOffTheDefaultOneBalances() {
        // Added first so it outranks every other property source; no other test calls plain, so
        // its balancer is first made here, with this value.
        environment.getPropertySources().addFirst(new MapPropertySource("off", Map.of("tsf.loadbalancer.enabled", "false")));
        try {
            assertThat(loadBalancerClientFactory.getInstance("plain")).isInstanceOf(RoundRobinLoadBalancer.class);
            assertThat(loadBalancerClient.choose("plain").getInstanceId()).isEqualTo("plain-1");
        } finally {
            // Removed even on failure, so balancers made later in other tests see the TSF balancer
            // switched on.
            environment.getPropertySources().remove("off");
        }
    }

    @Test
    void routeRulesSendTaggedCallsToTheirDestinationAndAffinityKeepsCallsInTheNamespace() {
        assertThat(calls(null, 16)).containsExactly("p1", "p2");
        // Sends calls tagged with user bob to group-a2, which is p2.
        consul.setKVValue("route/namespace-a/peer/data", route("bob", tag("TSF_GROUP_ID", "group-a2")));
        // Polls until the rule is loaded; one call landing on p2 may be a random pick, so the 10
        // calls that follow check that every call does.
        eventually(() -> calls("bob", 1).contains("p2"));
        assertThat(calls("bob", 10)).containsExactly("p2");
        // The reactive endpoint follows the same rule.
        assertThat(names(10, () -> reactive("bob"))).containsExactly("p2");
        // zoe does not match the rule, so zoe's calls are spread over p1 and p2 as before.
        assertThat(calls("zoe", 16)).containsExactly("p1", "p2");

        // Turning namespace affinity off lets calls reach p3 in namespace-b.
        consul.setKVValue("affinity/namespace-a/data", "{\"affinity\": false}");
        eventually(() -> calls("zoe", 10).contains("p3"));
        consul.deleteKVValue("affinity/namespace-a/data");
        consul.deleteKVValue("route/namespace-a/peer/data");
        // Waits until both the affinity setting and the route rules are unloaded, so the following
        // tests start with neither.
        eventually(() -> TsfRouteAffinityManager.getAffinity("namespace-a") == null && noRouteRules());
    }

    @Test
    void aDestinationRewriteRewritesThePath() {
        // Sends dave to group-a1 (p1) and rewrites the path /hello to /hi; the peer echoes the
        // path it was called on, so a rewritten call answers "p1 /hi".
        consul.setKVValue("route/namespace-a/peer/data", route("dave", tag("TSF_GROUP_ID", "group-a1"),
                "{\"tagField\": \"TSF_ROUTE_RULE_DEST_REWRITE\", \"metadata\": {\"TSF_ROUTE_RULE_DEST_REWRITE\":"
                        + " {\"pathRewrites\": [{\"regex\": \"/hello\", \"replacement\": \"/hi\", \"blocked\": \"N\"}]}}}"));
        eventually(() -> "p1 /hi".equals(call("dave")));
        // Calls not tagged with dave keep the original path.
        assertThat(call("zoe")).endsWith(" /hello");
        // a blocked rule refuses the path instead of sending it on unchanged
        consul.setKVValue("route/namespace-a/peer/data", route("dave", tag("TSF_GROUP_ID", "group-a1"),
                "{\"tagField\": \"TSF_ROUTE_RULE_DEST_REWRITE\", \"metadata\": {\"TSF_ROUTE_RULE_DEST_REWRITE\":"
                        + " {\"pathRewrites\": [{\"regex\": \"/hello\", \"replacement\": \"/hello\", \"blocked\": \"Y\"}]}}}"));
        // The provider then answers with an error body carrying status 500 instead of a peer's
        // reply.
        eventually(() -> call("dave").contains("\"status\":500"));
        consul.deleteKVValue("route/namespace-a/peer/data");
        eventually(this::noRouteRules);
    }

    @Test
    void aLaneRuleKeepsTheCallsOfItsLaneOnTheLaneInstances() {
        // The lane lists group-a2, so its calls go to p2; the rule puts calls with user erin on
        // the lane.
        consul.setKVValue("lane/info/lane-1", "{\"laneId\": \"lane-1\", \"groupIdList\": [\"group-a2\"]}");
        consul.setKVValue("lane/rule/lane-1", "{\"laneId\": \"lane-1\", \"priority\": 0, \"tagRule\": {\"tags\": ["
                + tag("user", "erin") + "]}}");
        eventually(() -> calls("erin", 1).contains("p2"));
        assertThat(calls("erin", 10)).containsExactly("p2");
        // The lane id reaches the peer in the TSF-System-Tags header.
        assertThat(SYSTEM_TAGS.get("p2")).contains("lane-1");
        // Calls outside the lane are kept off the lane's instance p2 and go to p1 alone.
        assertThat(calls("zoe", 10)).containsExactly("p1");
        consul.deleteKVValue("lane/info/lane-1");
        consul.deleteKVValue("lane/rule/lane-1");
        eventually(() -> TsfLaneFilter.getTsfLaneInfoMap().isEmpty());
    }

    // 4 calls, all failed, open the breaker for a second
    @Test
    void afterEnoughFailuresTheCircuitBreakerOpensAndRecovers() throws InterruptedException {
        // Breaker for flaky: after at least 4 recorded calls with 50% or more failures, it opens
        // for 1000 ms.
        consul.setKVValue("circuitbreaker/namespace-a/flaky/data", "{\"isolationLevel\": \"SERVICE\", \"failureRateThreshold\": 50,"
                + " \"minimumNumberOfCalls\": 4, \"waitDurationInOpenState\": 1000}");
        for (int i = 0; i < 4; i++) {
            // f1 answers 500 while FLAKY is set, so each of these calls fails and is counted.
            assertThatThrownBy(() -> loadBalancedRestTemplate.getForObject("http://flaky/hello", String.class))
                    .isInstanceOf(HttpServerErrorException.class);
        }
        // 4 failures in 4 calls is a 100% failure rate, so the breaker is open and refuses the
        // fifth call with its own exception.
        assertThatThrownBy(() -> loadBalancedRestTemplate.getForObject("http://flaky/hello", String.class))
                .isInstanceOf(TsfCircuitBreakerException.class).hasMessageStartingWith("[CircuitBreakerError]");
        FLAKY.set(false);
        // 1100 ms outlasts the 1000 ms open state; f1, now healthy, answers the next call.
        Thread.sleep(1100);
        assertThat(loadBalancedRestTemplate.getForObject("http://flaky/hello", String.class)).isEqualTo("f1 /hello");
    }

    // the callee is the provider itself
    @Test
    void aRateLimitRuleRejectsCallsPastItsLimit() {
        // Allows user frank 4 calls per 60 s window on the provider's own service.
        consul.setKVValue("ratelimit/namespace-a/provider/data", "[{\"ruleId\": \"r1\", \"duration\": 60, \"totalQuota\": 4,"
                + " \"tagRule\": {\"tags\": [" + tag("user", "frank") + "]}}]");
        // Each poll is itself a call tagged with frank, so the loop uses up the quota of 4 until a
        // call gets 429.
        eventually(() -> hello("frank") == HttpStatus.TOO_MANY_REQUESTS);
        assertThat(hello("frank")).isEqualTo(HttpStatus.TOO_MANY_REQUESTS);
        // A call without the frank tag is not covered by the rule.
        assertThat(hello("zoe")).isEqualTo(HttpStatus.OK);
        consul.deleteKVValue("ratelimit/namespace-a/provider/data");
        // Checks that deleting the rule ends the limit before the next test runs.
        eventually(() -> hello("frank") == HttpStatus.OK);
    }

    // tsf_route_* and tsf.route.* both reach the switches
    @Test
    void theRouteSwitchesTurnRoutingAndAffinityOff() {
        // Sends user gus to group-a2 (p2) only.
        consul.setKVValue("route/namespace-a/peer/data", route("gus", tag("TSF_GROUP_ID", "group-a2")));
        eventually(() -> calls("gus", 10).equals(Set.of("p2")));
        try {
            // While the runner's context with these properties runs, gus's calls reach p1 and p3:
            // with routing off the rule no longer holds, and with affinity off namespace-b is
            // allowed.
            new ApplicationContextRunner().withUserConfiguration(TsfCommonGovernanceAutoConfiguration.class)
                    .withPropertyValues("tsf_route_enabled=false", "tsf.route.namespace-affinity-enabled=false")
                    .run(context -> assertThat(calls("gus", 20)).contains("p1", "p3"));
        } finally {
            // The switches are set statically on TsfRouteManager and outlive the runner's context,
            // so they are set back here for the other tests.
            TsfRouteManager.setEnabled(true);
            TsfRouteManager.setNamespaceAffinityEnabled(true);
            consul.deleteKVValue("route/namespace-a/peer/data");
            eventually(this::noRouteRules);
        }
    }

    /**
     * True once the provider holds no route rule group for peer in namespace-a.
     */
    boolean noRouteRules() {
        return RouterRuleManager.getRouteRuleGroup(new Service("namespace-a", "peer")) == null;
    }

    /**
     * Calls the provider's own /hello, which the rate-limit rule covers, and returns only the
     * status.
     */
    HttpStatus hello(String user) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("tsf-ut-user", user);
        return rest.exchange("/hello", HttpMethod.GET, new HttpEntity<>(headers), String.class).getStatusCode();
    }

    /**
     * One call through /peer/rest; returns either the peer's "id path" body or the provider's
     * error body.
     */
    String call(String user) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("tsf-ut-user", user);
        return rest.exchange("/peer/rest", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    String reactive(String user) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("tsf-ut-user", user);
        return rest.exchange("/peer/reactive", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    /** The instances that answered n calls through the provider, made with the tag user (none if null). */
    Set<String> calls(String user, int n) {
        HttpHeaders headers = new HttpHeaders();
        if (user != null) {
            headers.set("tsf-ut-user", user);
        }
        // names() keeps each id once, in sorted order, so containsExactly checks which instances
        // answered, not how often.
        return names(n, () -> rest.exchange("/peer/rest", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
    }

    /** A route rule: calls with the tag user go to the instances whose metadata meet the destination's tags. */
    static String route(String user, String... destTags) {
        // A single rule that sends every matching call (weight 100) to the instances whose
        // metadata match all of destTags.
        return "{\"ruleList\": [{\"tagRule\": {\"tags\": [" + tag("user", user) + "]}, \"destList\": [{\"destWeight\": 100,"
                + " \"destItemList\": {\"tags\": [" + String.join(", ", destTags) + "]}}]}]}";
    }

    static String tag(String field, String value) {
        // A tag condition that matches when the field equals the value.
        return "{\"tagField\": \"" + field + "\", \"tagOperator\": \"EQUAL\", \"tagValue\": \"" + value + "\"}";
    }

    static Set<String> names(int n, Supplier<String> call) {
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < n; i++) {
            // Keeps the text before the first space, which is the instance id in a peer's "id
            // path" answer.
            names.add(call.get().split(" ")[0]);
        }
        return names;
    }

    static void eventually(Supplier<Boolean> condition) {
        // Gives the condition 10 s, checking it every 50 ms; past that, the assertion fails the
        // test.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.get()) {
            assertThat(System.currentTimeMillis()).as("waited for the rules in KV").isLessThan(end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption ends the wait as a failure.
                throw new IllegalStateException(e);
            }
        }
    }

    static void peer(String service, String id, String namespace, String group, long startTime) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            SYSTEM_TAGS.put(id, String.valueOf(exchange.getRequestHeaders().getFirst("TSF-System-Tags")));
            byte[] body = (id + " " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            // Answers 500 only for ids starting with f while FLAKY is set, and 200 otherwise; the
            // body names the instance and the path it was called on.
            exchange.sendResponseHeaders(id.startsWith("f") && FLAKY.get() ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SERVERS.add(server);
        NewService instance = new NewService();
        instance.setId(id);
        instance.setName(service);
        instance.setAddress("127.0.0.1");
        instance.setPort(server.getAddress().getPort());
        // TSF_START_TIME carries the startTime passed in, in epoch milliseconds.
        instance.setMeta(Map.of("TSF_NAMESPACE_ID", namespace, "TSF_GROUP_ID", group, "TSF_START_TIME", String.valueOf(startTime)));
        consul.agentServiceRegister(instance);
    }
}
