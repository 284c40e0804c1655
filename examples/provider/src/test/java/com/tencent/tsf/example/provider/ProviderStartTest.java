package com.tencent.tsf.example.provider;

import static org.assertj.core.api.Assertions.assertThat;

import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ProviderStartTest {

    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    @DynamicPropertySource
    static void consul(DynamicPropertyRegistry registry) throws IOException {
        CONSUL.start(0);
        registry.add("spring.cloud.consul.port", CONSUL::getPort);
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
