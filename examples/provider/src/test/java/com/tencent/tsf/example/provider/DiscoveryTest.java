/*
 * Registers peer instances in a Consul agent before the context starts, then checks discovery in a
 * fixed order. The tests cover the blocking and reactive clients, merging a subscribed simple
 * registry, the change-watch log lines, the Feign eager-load log and the disk cache. The cache
 * test stops the agent, so it must run last; @Order enforces this.
 */
package com.tencent.tsf.example.provider;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.NewService;
import com.tencent.tsf.discovery.MigrationProperties;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.ReactiveDiscoveryClient;

/**
 * Discovery of peers registered in the Consul stand-in: blocking and reactive clients, other registries, the
 * service-change watch, Feign eager load and, last (it stops the stand-in), the disk cache.
 */
@SpringBootTest(properties = {"provider.peer=peer", "tsf.migration.subscribes=simple",
        "spring.cloud.discovery.client.simple.instances.legacy[0].uri=http://127.0.0.1:9",
        "tsf.discovery.cache.enabled=true", "tsf.discovery.cache.sync=true", "tsf.discovery.cache.expiration-time=2000"})
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiscoveryTest {

    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    // Agent client used by setup and by the watch test to register and deregister instances.
    static ConsulClient consul;

    // Directory for the discovery disk cache, set as a system property before the context starts.
    @TempDir
    static Path cache;

    @BeforeAll
    static void peers() throws Exception {
        CONSUL.start(0);
        System.setProperty("spring.cloud.consul.port", String.valueOf(CONSUL.getPort()));
        System.setProperty("tsf.discovery.cache.file-path", cache.toString());
        consul = new ConsulClient("127.0.0.1", CONSUL.getPort());
        // peer-1 has a TTL check that is passed right away. peer-2's check is never passed, so
        // only peer-1 counts as passing.
        register("peer-1", "peer", 7001, true);
        consul.agentCheckPass("service:peer-1");
        register("peer-2", "peer", 7002, true);
        // legacy-1 is registered with no check and is still returned in the legacy test.
        register("legacy-1", "legacy", 7003, false);
    }

    @AfterAll
    static void stop() {
        CONSUL.stop();
    }

    static void register(String id, String name, int port, boolean ttl) {
        NewService service = new NewService();
        service.setId(id);
        service.setName(name);
        service.setAddress("127.0.0.1");
        service.setPort(port);
        service.setMeta(Map.of("version", "v1"));
        // Only instances with ttl get a 60-second TTL check; without it the instance has no check
        // at all.
        if (ttl) {
            NewService.Check check = new NewService.Check();
            check.setTtl("60s");
            service.setCheck(check);
        }
        consul.agentServiceRegister(service);
    }

    @Autowired
    DiscoveryClient discoveryClient;

    @Autowired
    ReactiveDiscoveryClient reactiveDiscoveryClient;

    @Autowired
    MigrationProperties migrationProperties;

    @Test
    @Order(1)
    void bothClientsReturnThePassingInstancesWithTheirMetadata() {
        List<ServiceInstance> blocking = discoveryClient.getInstances("peer");
        // peer-2 is left out because its check never passed.
        assertThat(blocking).extracting(ServiceInstance::getInstanceId).containsExactly("peer-1");
        assertThat(blocking.get(0).getUri().toString()).isEqualTo("http://127.0.0.1:7001");
        assertThat(blocking.get(0).getMetadata()).containsEntry("version", "v1");
        List<ServiceInstance> reactive = reactiveDiscoveryClient.getInstances("peer").collectList().block();
        assertThat(reactive).extracting(ServiceInstance::getInstanceId).containsExactly("peer-1");
        assertThat(reactive.get(0).getMetadata()).containsEntry("version", "v1");
    }

    @Test
    @Order(2)
    void theWatchCallsBackWithAddedAndRemovedInstances(CapturedOutput output) throws Exception {
        // The first callback reports the instances present at start, which is peer-1 only.
        waitFor(output, "init=true, added=[peer-1], removed=[]");
        // peer-3 has no check, and the watch reports it as added.
        register("peer-3", "peer", 7004, false);
        waitFor(output, "init=false, added=[peer-3], removed=[]");
        consul.agentServiceDeregister("peer-3");
        waitFor(output, "init=false, added=[], removed=[peer-3]");
    }

    @Test
    @Order(3)
    void instancesOfTheSubscribedOtherRegistryAreReturnedToo() {
        // 7003 comes from Consul and 9 from the simple registry subscribed through
        // tsf.migration.subscribes=simple.
        assertThat(discoveryClient.getInstances("legacy")).extracting(ServiceInstance::getPort).containsExactly(7003, 9);
        // Once simple is no longer among the subscribes, only the Consul instance remains.
        migrationProperties.setSubscribes(List.of("eureka"));
        assertThat(discoveryClient.getInstances("legacy")).extracting(ServiceInstance::getPort).containsExactly(7003);
    }

    @Test
    @Order(4)
    void feignClientServicesAreWarmedAtStart(CapturedOutput output) {
        // The eager-load log lines for peer show that the Feign client's service was fetched at
        // startup.
        assertThat(output.getAll()).contains("feign eager-load start", "[peer] eager-load end");
    }

    @Test
    @Order(5)
    void theDiskCacheServesWhileConsulIsDownUntilItExpires() throws Exception {
        // With tsf.discovery.cache.sync=true this read is expected to write peer.cache straight
        // away.
        discoveryClient.getInstances("peer");
        assertThat(cache.resolve("peer.cache")).exists();
        CONSUL.stop();
        // Consul is down, but the cached peer-1 is still served.
        assertThat(discoveryClient.getInstances("peer")).extracting(ServiceInstance::getInstanceId).containsExactly("peer-1");
        // 2100 ms is just past the 2000 ms cache expiration, so the next read finds no usable
        // cache and throws. The cache file is gone afterwards.
        Thread.sleep(2100);
        assertThatThrownBy(() -> discoveryClient.getInstances("peer")).isInstanceOf(RuntimeException.class);
        assertThat(cache.resolve("peer.cache")).doesNotExist();
    }

    // Polls captured output every 50 ms. Once 5 seconds pass without the line, the assertion fails
    // with the awaited text.
    static void waitFor(CapturedOutput output, String line) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!output.getAll().contains(line)) {
            assertThat(System.currentTimeMillis()).as("waiting for: %s", line).isLessThan(deadline);
            Thread.sleep(50);
        }
    }
}
