package com.tencent.tsf.example.provider;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.tsf.faulttolerance.instrument.feign.Tsf2020InvocationHandlerFactory;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.AopTestUtils;

/**
 * Feign with the TSF fault tolerance on (feign.tsf.enabled) and reactive Feign, both calling the peer by name.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "provider.peer=peer", "feign.tsf.enabled=true"})
class FaultToleranceTest {

    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    /** The status the peer answers with, and the TSF-Metadata header of the last call it got. */
    static volatile int status = 200;

    static final Map<String, String> SEEN = new ConcurrentHashMap<>();

    static final HttpServer PEER = peer();

    @BeforeAll
    static void consul() throws IOException {
        CONSUL.start(0);
        System.setProperty("spring.cloud.consul.port", String.valueOf(CONSUL.getPort()));
    }

    @DynamicPropertySource
    static void peerInstance(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.discovery.client.simple.instances.peer[0].uri",
                () -> "http://127.0.0.1:" + PEER.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        CONSUL.stop();
        PEER.stop(0);
    }

    @Autowired
    PeerClient peerClient;

    @Autowired
    PeerReactiveClient peerReactiveClient;

    // issue 10, job 1
    @Test
    void feignClientsAreBuiltWithTheTsfHandlerWhichAnswersFailedCallsWithTheFallback(CapturedOutput output) {
        assertThat(output).contains("[TSF FAULT TOLERANCE INIT]");
        Object feignProxy = AopTestUtils.getUltimateTargetObject(peerClient);
        assertThat(Proxy.getInvocationHandler(feignProxy).getClass().getEnclosingClass())
                .isEqualTo(Tsf2020InvocationHandlerFactory.class);

        status = 200;
        assertThat(peerClient.hello("bob")).isEqualTo("peer");
        status = 500;
        assertThat(peerClient.hello("bob")).isEqualTo("fallback");
    }

    // issue 10, job 2
    @Test
    void reactiveFeignCallsGoThroughTheTsfBalancerWithTheTsfHeaders() {
        status = 200;
        SEEN.clear();
        assertThat(peerReactiveClient.hello().block()).isEqualTo("peer");
        assertThat(SEEN.get("TSF-Metadata")).contains("provider");
    }

    private static HttpServer peer() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String metadata = exchange.getRequestHeaders().getFirst("TSF-Metadata");
                if (metadata != null) {
                    SEEN.put("TSF-Metadata", metadata);
                }
                byte[] body = "peer".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, body.length);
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
