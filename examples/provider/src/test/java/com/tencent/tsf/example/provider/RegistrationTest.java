package com.tencent.tsf.example.provider;

import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.agent.model.Service;
import com.ecwid.consul.v1.health.model.Check;
import com.ecwid.consul.v1.health.model.HealthService;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Registration, TTL heartbeat and deregistration of the provider, against the Consul stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RegistrationTest {

    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    static ConsulClient consul;

    static ConfigurableApplicationContext provider;

    @BeforeAll
    static void start() throws Exception {
        CONSUL.start(0);
        // a system property: the bootstrap context, which holds the SDK's Consul client, reads it
        System.setProperty("spring.cloud.consul.port", String.valueOf(CONSUL.getPort()));
        consul = new ConsulClient("127.0.0.1", CONSUL.getPort());
        // The instance id becomes the service id in Consul, and the TTL of 2 is what the heartbeat
        // test waits past.
        provider = start("--tsf_instance_id=ins-reg-1", "--tsf.discovery.heartbeat.ttl-value=2", "--tsf_namespace_id=ns-1",
                "--tsf_group_id=group-1", "--tsf_application_id=app-1", "--$api_metas=[{\"path\":\"/hello\"}]");
    }

    @AfterAll
    static void stop() {
        // Null once deregistersOnShutdown has closed it.
        if (provider != null) {
            provider.close();
        }
        CONSUL.stop();
    }

    static ConfigurableApplicationContext start(String... args) {
        // PORT=0 lets the server take a free port, which the first test reads back from
        // local.server.port.
        return new SpringApplicationBuilder(ProviderApplication.class)
                .properties("PORT=0")
                .run(args);
    }

    @Test
    @Order(1)
    void registersWithTsfMetadata() {
        Service service = consul.getAgentServices().getValue().get("ins-reg-1");
        assertThat(service.getService()).isEqualTo("provider");
        assertThat(service.getPort()).isEqualTo(provider.getEnvironment().getProperty("local.server.port", Integer.class));
        assertThat(service.getMeta()).containsEntry("TSF_NAMESPACE_ID", "ns-1").containsEntry("TSF_GROUP_ID", "group-1")
                .containsEntry("TSF_APPLICATION_ID", "app-1").containsEntry(ContextFactory.getContextConstantInstance().getMetaInstanceIdKey(), "ins-reg-1")
                .containsEntry("TSF_API_METAS", "[{\"path\":\"/hello\"}]").containsKey("TSF_START_TIME");
        // health() asks for every instance, passing or not, so this only checks that the instance
        // is listed.
        assertThat(health()).extracting(h -> h.getService().getId()).contains("ins-reg-1");
    }

    @Test
    @Order(2)
    void heartbeatKeepsTheCheckPassingAndRegistersAgainWhenForgotten() throws Exception {
        // a TTL of 2 s lapses unless the heartbeat passes it
        Thread.sleep(2500);
        // 2.5 s is past the 2 s TTL, so the check can only be passing if a heartbeat renewed it.
        assertThat(passing()).contains("ins-reg-1");
        CONSUL.forgetServices();
        // Right after forgetServices, the instance is gone from the passing list.
        assertThat(passing()).doesNotContain("ins-reg-1");
        // The heartbeat must register the instance again within 5 s.
        waitFor(() -> passing().contains("ins-reg-1"));
    }

    @Test
    @Order(3)
    void startsAndRegistersWithHeartbeatOff() {
        // A second provider with its own instance id, closed by the try block; with the heartbeat
        // off it must register without a health check.
        try (ConfigurableApplicationContext noHeartbeat = start("--tsf_instance_id=ins-reg-2", "--tsf.discovery.heartbeat.enabled=false")) {
            assertThat(consul.getAgentServices().getValue()).containsKey("ins-reg-2");
            List<Check> checks = consul.getHealthChecksForService("provider", QueryParams.DEFAULT).getValue();
            assertThat(checks).extracting(Check::getServiceId).doesNotContain("ins-reg-2");
        }
    }

    @Test
    @Order(4)
    void deregistersOnShutdown() {
        // Set to null so stop() does not close it a second time.
        provider.close();
        provider = null;
        assertThat(consul.getAgentServices().getValue()).doesNotContainKey("ins-reg-1");
    }

    static List<HealthService> health() {
        // false: instances are listed whatever their checks say.
        return consul.getHealthServices("provider", false, QueryParams.DEFAULT).getValue();
    }

    static List<String> passing() {
        // Only instances whose checks are passing.
        return consul.getHealthServices("provider", true, QueryParams.DEFAULT).getValue().stream()
                .map(h -> h.getService().getId()).collect(Collectors.toList());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 5 s; any exception from the condition fails the test.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertThat(System.currentTimeMillis()).isLessThan(deadline);
            Thread.sleep(100);
        }
    }
}
