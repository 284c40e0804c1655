package com.tencent.tsf.example.provider;

import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.NewService;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.tsf.faulttolerance.instrument.feign.Tsf2020InvocationHandlerFactory;
import org.springframework.test.util.AopTestUtils;

/**
 * Feign with the TSF fault tolerance on (feign.tsf.enabled) and reactive Feign, both calling the service "peer"
 * by name: p1 in the provider's namespace and p3 in another, registered in the Consul stand-in.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "provider.peer=peer", "feign.tsf.enabled=true"})
class FaultToleranceTest {

    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    // Every server started by peer(), so stop() can shut them all down.
    static final List<HttpServer> PEERS = new ArrayList<>();

    /** The status p1 answers with, the calls it got and the TSF-Metadata header of the last one. */
    static volatile int status = 200;

    // Incremented by the handler of every peer server, p3's as well as p1's; the breaker test
    // compares it before and after a call to tell whether that call reached a peer.
    static final AtomicInteger P1_CALLS = new AtomicInteger();

    // Instance id to the TSF-Metadata header of its last call, stored as the string "null" when
    // the header is absent.
    static final Map<String, String> SEEN = new ConcurrentHashMap<>();

    @BeforeAll
    static void consulAndPeers() throws IOException {
        CONSUL.start(0);
        System.setProperty("spring.cloud.consul.port", String.valueOf(CONSUL.getPort()));
        ConsulClient consul = new ConsulClient("127.0.0.1", CONSUL.getPort());
        peer(consul, "p1", "namespace-a");
        peer(consul, "p3", "namespace-b");
        // Rule for peer in namespace-a: once at least 4 calls are recorded, the breaker opens at a
        // 50% failure rate and stays open for 1000 ms.
        consul.setKVValue("circuitbreaker/namespace-a/peer/data", "{\"isolationLevel\": \"SERVICE\", \"failureRateThreshold\": 50,"
                + " \"minimumNumberOfCalls\": 4, \"waitDurationInOpenState\": 1000}");
    }

    @AfterAll
    static void stop() {
        CONSUL.stop();
        PEERS.forEach(server -> server.stop(0));
    }

    @Autowired
    PeerClient peerClient;

    @Autowired
    PeerReactiveClient peerReactiveClient;

    // failed calls get the fallback and, counted by the circuit breaker, open it
    @Test
    void feignClientsAreBuiltWithTheTsfHandlerWhichAnswersFailedCallsWithTheFallback(CapturedOutput output)
            throws InterruptedException {
        assertThat(output).contains("[TSF FAULT TOLERANCE INIT]");
        // Unwraps any Spring AOP proxy around the client to reach the Feign JDK proxy, whose
        // invocation handler must be a class nested in Tsf2020InvocationHandlerFactory.
        Object feignProxy = AopTestUtils.getUltimateTargetObject(peerClient);
        assertThat(Proxy.getInvocationHandler(feignProxy).getClass().getEnclosingClass())
                .isEqualTo(Tsf2020InvocationHandlerFactory.class);
        assertThat(peerClient.hello("bob")).isEqualTo("p1");

        // From here every peer answers 500; the fallback hides the errors from the caller, while
        // the breaker records them as failures.
        status = 500;
        for (int i = 0; i < 4; i++) {
            assertThat(peerClient.hello("bob")).isEqualTo("fallback");
        }
        // By now enough failures are recorded for the breaker to open, so the next call must get
        // the fallback without any peer server seeing it, leaving the counter unchanged.
        int calls = P1_CALLS.get();
        assertThat(peerClient.hello("bob")).isEqualTo("fallback");
        assertThat(P1_CALLS.get()).isEqualTo(calls);
        assertThat(output).contains("answered by the fallback: org.springframework.cloud.tsf.circuitbreaker.exception"
                + ".TsfCircuitBreakerException: [CircuitBreakerError]");

        status = 200;
        // 1100 ms outlasts the 1000 ms open state, so the breaker lets a call through again and
        // p1, now answering 200, replies.
        Thread.sleep(1100);
        assertThat(peerClient.hello("bob")).isEqualTo("p1");
    }

    // the TSF balancer keeps the calls in the provider's namespace
    @Test
    void reactiveFeignCallsGoThroughTheTsfBalancerWithTheTsfHeaders() {
        // Cleared so the header checked below can only come from this test's calls.
        SEEN.clear();
        for (int i = 0; i < 4; i++) {
            // p3 is never chosen, because it is in namespace-b and the calls stay in the
            // provider's namespace-a.
            assertThat(peerReactiveClient.hello().block()).isEqualTo("p1");
        }
        assertThat(SEEN.get("p1")).contains("\"namespaceId\":\"namespace-a\"");
    }

    private static void peer(ConsulClient consul, String id, String namespace) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            P1_CALLS.incrementAndGet();
            SEEN.put(id, String.valueOf(exchange.getRequestHeaders().getFirst("TSF-Metadata")));
            byte[] body = id.getBytes(StandardCharsets.UTF_8);
            // The code is read anew on each call, so a change to status takes effect at once;
            // volatile makes the test thread's write visible to the server's handler threads.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        PEERS.add(server);
        NewService instance = new NewService();
        instance.setId(id);
        instance.setName("peer");
        instance.setAddress("127.0.0.1");
        instance.setPort(server.getAddress().getPort());
        // The namespace metadata is what sets p1 apart from p3 for the namespace check in the
        // reactive test.
        instance.setMeta(Map.of("TSF_NAMESPACE_ID", namespace, "TSF_GROUP_ID", "group-" + id));
        consul.agentServiceRegister(instance);
    }
}
