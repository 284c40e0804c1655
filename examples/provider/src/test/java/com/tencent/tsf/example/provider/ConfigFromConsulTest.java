/*
 * Starts a Consul agent and seeds KV under config/application, config/provider and
 * config/provider,dev before the context starts, then checks the values that reach the
 * environment. Two @ConfigChangeListener beans push a line per change into CHANGES, which the
 * change test drains. The other tests set a logger level key and read the default log file. The
 * agent's port, the config cache path and the log directory are set as system properties in
 * @BeforeAll.
 */
package com.tencent.tsf.example.provider;

import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.ConsulClient;
import com.tencent.tsf.consul.config.watch.ConfigChangeCallback;
import com.tencent.tsf.consul.config.watch.ConfigChangeListener;
import com.tencent.tsf.consul.config.watch.ConfigProperty;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.ActiveProfiles;

/**
 * Config from the Consul stand-in's KV: values at start, change callbacks, log levels, the default log file.
 * The agent's address is a system property: the bootstrap context reads it before the test's properties exist.
 */
@SpringBootTest
@ActiveProfiles("dev")
@Import({ConfigFromConsulTest.DemoListener.class, ConfigFromConsulTest.OtherListener.class})
class ConfigFromConsulTest {

    // Shared by all tests and stopped after the last one.
    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();
    // Filled by record() from the listener threads and drained by the change test, so it has to be
    // thread-safe.
    static final BlockingQueue<String> CHANGES = new LinkedBlockingQueue<>();
    // KV client kept so tests can change keys after startup.
    static ConsulClient kv;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws IOException {
        CONSUL.start(0);
        System.setProperty("spring.cloud.consul.port", String.valueOf(CONSUL.getPort()));
        System.setProperty("spring.cloud.consul.config.cache.file-path", dir.resolve("cache").toString());
        System.setProperty("tsf.logger.default-dir", dir.resolve("logs").toString());
        kv = new ConsulClient("127.0.0.1", CONSUL.getPort());
        kv.setKVValue("config/application/shared", "from application");
        kv.setKVValue("config/provider/greeting", "hello");
        // The profile context provider,dev holds a greeting that overrides the one in the provider
        // context, because the dev profile is active.
        kv.setKVValue("config/provider,dev/greeting", "hello dev");
        kv.setKVValue("config/provider/demo/changed", "1");
        kv.setKVValue("config/provider/demo/removed", "bye");
        kv.setKVValue("config/provider/other", "a");
    }

    @AfterAll
    static void stop() {
        CONSUL.stop();
    }

    @Value("${greeting}")
    String greeting;

    @Value("${shared}")
    String shared;

    @Test
    void valuesOfTheApplicationServiceAndProfileContextsAreInTheEnvironment() {
        // "hello dev" shows the profile context winning; shared shows the application context
        // being read too.
        assertThat(greeting).isEqualTo("hello dev");
        assertThat(shared).isEqualTo("from application");
    }

    @Test
    void changedAddedAndRemovedKeysCallTheListeners() throws InterruptedException {
        kv.setKVValue("config/provider/demo/changed", "2");
        kv.setKVValue("config/provider/demo/added", "new");
        kv.deleteKVValue("config/provider/demo/removed");
        kv.setKVValue("config/provider/other", "b");
        List<String> changes = new ArrayList<>();
        // Waits up to 20 seconds for each of the four changes. A missing one fails with the
        // changes collected so far.
        for (int i = 0; i < 4; i++) {
            String change = CHANGES.poll(20, TimeUnit.SECONDS);
            assertThat(change).as("callbacks so far: %s", changes).isNotNull();
            changes.add(change);
        }
        // The order is not checked, because the async callback runs on its own thread.
        assertThat(changes).containsExactlyInAnyOrder(
                "demo.changed 1 -> 2 sync", "demo.added null -> new sync", "demo.removed bye -> null sync", "other a -> b async");
    }

    @Test
    void aLoggerLevelKeySetsTheLevelOfADottedLogger() throws InterruptedException {
        org.slf4j.Logger logger = LoggerFactory.getLogger("com.tencent.tsf.example.provider.demo");
        assertThat(logger.isDebugEnabled()).isFalse();
        kv.setKVValue("config/provider/logger.level.com.tencent.tsf.example.provider.demo", "DEBUG");
        // Polls for up to 200 × 100 ms, that is 20 seconds, for the watch to apply the level.
        for (int i = 0; i < 200 && !logger.isDebugEnabled(); i++) {
            Thread.sleep(100);
        }
        assertThat(logger.isDebugEnabled()).isTrue();
    }

    @Test
    void withNoLogFileSetTheApplicationLogsToTheDefaultFile() throws IOException {
        // No log file is configured, so the file is expected as provider.log in the logs directory
        // set at start.
        Path logFile = dir.resolve("logs").resolve("provider.log");
        assertThat(logFile).exists();
        assertThat(Files.readString(logFile, StandardCharsets.UTF_8)).contains("Started ConfigFromConsulTest");
    }

    // Subscribes by prefix, so the change, the addition and the removal of demo keys all reach it.
    @ConfigChangeListener(prefix = "demo")
    static class DemoListener implements ConfigChangeCallback {
        @Override
        public void callback(ConfigProperty oldProperty, ConfigProperty newProperty) {
            record(oldProperty, newProperty);
        }
    }

    // Subscribes to the key other alone, with async callbacks.
    @ConfigChangeListener(value = "other", async = true)
    static class OtherListener implements ConfigChangeCallback {
        @Override
        public void callback(ConfigProperty oldProperty, ConfigProperty newProperty) {
            record(oldProperty, newProperty);
        }
    }

    static void record(ConfigProperty oldProperty, ConfigProperty newProperty) {
        // a synchronous callback runs on the watch's thread, an asynchronous one on a thread of its own
        String how = Thread.currentThread().getName().equals("tsf-config-watch") ? "sync" : "async";
        // The key comes dotted, as demo.changed. A missing side prints as null, for example
        // "demo.added null -> new sync".
        CHANGES.add(newProperty.getKey() + " " + oldProperty.getValue() + " -> " + newProperty.getValue() + " " + how);
    }
}
