/*
 * Checks that the config is loaded from the local cache when the Consul agent cannot be reached at
 * startup. The static setup starts an agent, writes a greeting and runs
 * ConsulPropertySourceLocator once against it with the cache directory set, then stops the agent.
 * It then points Spring at the dead port and the same cache directory. Only after that is the
 * Spring context built, and ${greeting} must resolve from the cache.
 */
package com.tencent.tsf.example.provider;

import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.ConsulClient;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.consul.config.ConsulConfigProperties;
import com.tencent.tsf.consul.config.ConsulPropertySourceLocator;
import com.tencent.tsf.consul.config.cache.ConsulConfigCacheClient;
import com.tencent.tsf.consul.config.cache.ConsulConfigCacheProperties;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.env.MockEnvironment;

/**
 * With the Consul agent down at start, the config comes from the local cache that the last good read left.
 */
@SpringBootTest
class ConfigCacheFallbackTest {

    @TempDir
    static Path cache;

    @BeforeAll
    static void aGoodReadThenTheAgentGoesDown() throws IOException {
        // A local agent is used only for the one good read below.
        ConsulAgentStandIn consul = new ConsulAgentStandIn();
        consul.start(0);
        new ConsulClient("127.0.0.1", consul.getPort()).setKVValue("config/provider/greeting", "hello from the cache");
        ConsulConfigCacheProperties cacheProperties = new ConsulConfigCacheProperties();
        cacheProperties.setFilePath(cache.toString());
        // A direct read outside Spring. The MockEnvironment names the application provider, so the
        // key read is the config/provider/greeting key written above, and the cache client saves
        // it under the temp directory.
        new ConsulPropertySourceLocator(new TsfConsulClient("127.0.0.1", consul.getPort()), new ConsulConfigProperties(),
                new ConsulConfigCacheClient(cacheProperties)).locate(new MockEnvironment().withProperty("spring.application.name", "provider"));
        consul.stop();
        // Points the application at the port of the stopped agent, so its read fails. The cache
        // file path is the same directory the good read wrote to.
        System.setProperty("spring.cloud.consul.port", String.valueOf(consul.getPort()));
        System.setProperty("spring.cloud.consul.config.cache.file-path", cache.toString());
    }

    @Value("${greeting}")
    String greeting;

    @Test
    void theLastGoodConfigComesFromTheCache() {
        // This value exists only in that cache, so a match shows the fallback was used.
        assertThat(greeting).isEqualTo("hello from the cache");
    }
}
