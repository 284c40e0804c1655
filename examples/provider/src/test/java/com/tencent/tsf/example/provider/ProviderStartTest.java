package com.tencent.tsf.example.provider;

import static org.assertj.core.api.Assertions.assertThat;

import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ProviderStartTest {

    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    // a system property, not @DynamicPropertySource: the bootstrap context reads the agent's address (to locate
    // the config in KV) before the test's dynamic properties exist, and its Consul client is the application's
    @BeforeAll
    static void consul() throws IOException {
        CONSUL.start(0);
        System.setProperty("spring.cloud.consul.port", String.valueOf(CONSUL.getPort()));
    }

    @AfterAll
    static void stop() {
        CONSUL.stop();
    }

    @Autowired
    TsfConsulClient tsfConsulClient;

    @Autowired
    TestRestTemplate rest;

    @Test
    void startsWithTheSdkConsulClientTalkingToTheAgent() {
        tsfConsulClient.consulClient().setKVValue("probe", "seen");
        assertThat(tsfConsulClient.consulClient().getKVValue("probe").getValue().getDecodedValue()).isEqualTo("seen");
        assertThat(rest.getForObject("/hello", String.class)).isEqualTo("hello from provider");
    }
}
