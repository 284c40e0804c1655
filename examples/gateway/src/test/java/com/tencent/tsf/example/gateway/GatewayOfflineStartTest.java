/*
 * Starts the gateway with no Consul agent listening. start() writes group.json and api.json into a
 * temporary repo directory. It then uses a short-lived agent only to register the provider and let
 * a TsfConsulCommonDiscoveryClient, with the disk cache enabled, look it up. That agent is
 * stopped, and the gateway is pointed at its dead port and at the same cache directory. The tests
 * check that a group API still routes and that service listing still answers.
 */
package com.tencent.tsf.example.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.TsfCommonDiscoveryProperties;
import com.tencent.tsf.discovery.TsfConsulCommonDiscoveryClient;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheClient;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheProperties;
import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * With no Consul to reach, the gateway serves the group data it saved last time, and reaches the
 * provider through the TSF balancer from the instances the discovery disk cache saved.
 */
@SpringBootTest(classes = GatewayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayOfflineStartTest {

    /**
     * Static so the static start() and stop() share one provider.
     */
    static final EchoProvider PROVIDER = new EchoProvider();

    @DynamicPropertySource
    static void start(DynamicPropertyRegistry registry) throws IOException {
        PROVIDER.start();
        Path repo = Files.createTempDirectory("gateway-repo");
        // Same shape as the KV group data, and the repo prefix set below makes the gateway read
        // these files.
        Files.write(repo.resolve("group.json"), ("{\"result\":[{\"groupId\":\"group-a\",\"groupContext\":\"/ga\",\"authMode\":\"none\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(repo.resolve("api.json"), ("{\"result\":[{\"apiId\":\"api-hello\",\"groupId\":\"group-a\",\"path\":\"/hello\",\"method\":\"GET\","
                + "\"namespaceId\":\"namespace-a\",\"namespaceName\":\"ns-a\",\"serviceName\":\"provider\"}]}").getBytes(StandardCharsets.UTF_8));
        // an earlier, online run with the discovery disk cache on saved the provider's instances
        ConsulAgentStandIn consul = new ConsulAgentStandIn();
        consul.start(0);
        TsfConsulClient consulClient = new TsfConsulClient("127.0.0.1", consul.getPort());
        PROVIDER.register(consulClient.consulClient());
        // The cache directory links this lookup to the gateway, since both use cache's file path.
        TsfDiscoveryCacheProperties cache = new TsfDiscoveryCacheProperties();
        cache.setEnabled(true);
        cache.setSync(true);
        cache.setFilePath(Files.createTempDirectory("discovery-cache").toString());
        // The test depends on this lookup storing the provider's instances under that path while
        // the agent is still up.
        new TsfConsulCommonDiscoveryClient(consulClient, new TsfCommonDiscoveryProperties(), new TsfDiscoveryCacheClient(cache))
                .getHealthServices("provider");
        // Read before stop() so the gateway is given a port nobody answers on.
        int downPort = consul.getPort();
        consul.stop();
        System.setProperty("tsf_consul_port", String.valueOf(downPort));
        System.setProperty("tsf_gateway_repo_prefix", repo + "/");
        registry.add("spring.cloud.consul.port", () -> downPort);
        // starts although its own registration fails
        registry.add("tsf.discovery.fail-fast", () -> "false");
        // The gateway reads the same cache, so it can resolve provider without Consul.
        registry.add("tsf.discovery.cache.enabled", () -> "true");
        registry.add("tsf.discovery.cache.file-path", cache::getFilePath);
    }

    @AfterAll
    static void stop() {
        GatewayEngine.getEngine().destroy();
        PROVIDER.stop();
    }

    @Autowired
    WebTestClient client;

    @Autowired
    DiscoveryClient discoveryClient;

    @Test
    void servesFromTheSavedConfigFilesWhileConsulIsDown() {
        // The group and API come from the files, and the provider's address from the disk cache.
        client.get().uri("/ga/ns-a/provider/hello").exchange().expectStatus().isOk().expectBody().jsonPath("$.path").isEqualTo("/hello");
    }

    @Test
    void listsTheServicesWhileConsulIsDown() {
        // what Zuul's route locator asks at start
        assertThat(discoveryClient.getServices()).isEmpty();
    }
}
