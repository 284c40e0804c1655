package com.tencent.tsf.example.gateway;

import com.tencent.tsf.gateway.core.GatewayEngine;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * With no Consul to reach, the gateway serves the group data it saved last time.
 */
@SpringBootTest(classes = GatewayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayOfflineStartTest {

    static final EchoProvider PROVIDER = new EchoProvider();

    @DynamicPropertySource
    static void start(DynamicPropertyRegistry registry) throws IOException {
        PROVIDER.start();
        Path repo = Files.createTempDirectory("gateway-repo");
        Files.write(repo.resolve("group.json"), ("{\"result\":[{\"groupId\":\"group-a\",\"groupContext\":\"/ga\",\"authMode\":\"none\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(repo.resolve("api.json"), ("{\"result\":[{\"apiId\":\"api-hello\",\"groupId\":\"group-a\",\"path\":\"/hello\",\"method\":\"GET\","
                + "\"namespaceId\":\"namespace-a\",\"namespaceName\":\"ns-a\",\"serviceName\":\"provider\"}]}").getBytes(StandardCharsets.UTF_8));
        int downPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            downPort = socket.getLocalPort();
        }
        System.setProperty("tsf_consul_port", String.valueOf(downPort));
        System.setProperty("tsf_gateway_repo_prefix", repo + "/");
        registry.add("spring.cloud.consul.port", () -> downPort);
        // starts although its own registration fails
        registry.add("tsf.discovery.fail-fast", () -> "false");
        registry.add("spring.cloud.discovery.client.simple.instances.provider[0].uri", () -> "http://127.0.0.1:" + PROVIDER.getPort());
        // the TSF balancer reads instances through the blocking discovery client, which without Consul (and without
        // its disk cache) has none; Spring's balancer reads the simple instance through reactive discovery
        registry.add("tsf.discovery.loadbalancer.enabled", () -> "false");
    }

    @AfterAll
    static void stop() {
        GatewayEngine.getEngine().destroy();
        PROVIDER.stop();
    }

    @Autowired
    WebTestClient client;

    @Test
    void servesFromTheSavedConfigFilesWhileConsulIsDown() {
        client.get().uri("/ga/ns-a/provider/hello").exchange().expectStatus().isOk().expectBody().jsonPath("$.path").isEqualTo("/hello");
    }
}
