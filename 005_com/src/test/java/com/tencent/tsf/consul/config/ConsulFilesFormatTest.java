/*
 * Runs ConsulPropertySourceLocator against a local Consul agent started on port 0, whose real port
 * getPort reports. The first test uses the FILES format with the cache off and checks how a
 * service file overrides the application file. The second uses the YAML format with a file cache
 * and checks both the result and the stored watch index when a later value no longer parses.
 */
package com.tencent.tsf.consul.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.ConsulClient;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.consul.config.cache.ConsulConfigCacheClient;
import com.tencent.tsf.consul.config.cache.ConsulConfigCacheProperties;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.env.PropertySource;
import org.springframework.mock.env.MockEnvironment;

class ConsulFilesFormatTest {

    @Test
    void theFilesFormatReadsYmlAndPropertiesValuesTheServicesOverTheApplications() throws IOException {
        ConsulAgentStandIn consul = new ConsulAgentStandIn();
        consul.start(0);
        try {
            ConsulClient kv = new ConsulClient("127.0.0.1", consul.getPort());
            kv.setKVValue("config/application.yml", "shared:\n  greeting: from application\n  port: 1\n");
            // provider.properties sets shared.port to 2 over the application file's 1, while
            // shared.greeting appears only in application.yml.
            kv.setKVValue("config/provider.properties", "shared.port=2\n");
            ConsulConfigProperties properties = new ConsulConfigProperties();
            properties.setFormat(ConsulConfigProperties.Format.FILES);
            ConsulConfigCacheProperties cacheProperties = new ConsulConfigCacheProperties();
            // With the cache off, every value must come from Consul.
            cacheProperties.setEnabled(false);

            PropertySource<?> config = new ConsulPropertySourceLocator(new TsfConsulClient("127.0.0.1", consul.getPort()), properties,
                    new ConsulConfigCacheClient(cacheProperties)).locate(new MockEnvironment().withProperty("spring.application.name", "provider"));

            // Both keys end up in one property source: the application value where the service has
            // none, and the service value where both have one.
            assertThat(config.getProperty("shared.greeting")).isEqualTo("from application");
            assertThat(config.getProperty("shared.port")).isEqualTo("2");
        } finally {
            consul.stop();
        }
    }

    // a YAML value that does not parse: the cache answers, and the watch waits from the index that was read
    @Test
    void aValueThatDoesNotParseKeepsTheIndexItWasReadAtForTheWatch(@TempDir Path cache) throws IOException {
        ConsulAgentStandIn consul = new ConsulAgentStandIn();
        consul.start(0);
        try {
            ConsulClient kv = new ConsulClient("127.0.0.1", consul.getPort());
            kv.setKVValue("config/provider/data", "greeting: hi\n");
            ConsulConfigProperties properties = new ConsulConfigProperties();
            properties.setFormat(ConsulConfigProperties.Format.YAML);
            ConsulConfigCacheProperties cacheProperties = new ConsulConfigCacheProperties();
            // Only the cache path is changed, to the test's temporary directory.
            cacheProperties.setFilePath(cache.toString());
            ConsulPropertySourceLocator locator = new ConsulPropertySourceLocator(new TsfConsulClient("127.0.0.1", consul.getPort()),
                    properties, new ConsulConfigCacheClient(cacheProperties));
            MockEnvironment environment = new MockEnvironment().withProperty("spring.application.name", "provider");
            // The first locate reads the valid YAML, which gives the earlier value that the second
            // locate falls back to.
            locator.locate(environment);
            // The flow sequence opened by [ is never closed, so this value fails to parse as YAML.
            kv.setKVValue("config/provider/data", "greeting: [hi\n");

            assertThat(locator.locate(environment).getProperty("greeting")).isEqualTo("hi");
            // The YAML context is the prefix config/provider/, not the data key, and its stored
            // index must equal the one Consul reports after the second write. With that index,
            // ConfigWatch's blocking query waits instead of answering at once with a differing
            // index and locating again after every delay.
            assertThat(ConsulConfigContextManager.consulModifyIndexes.get("config/provider/").getIndex())
                    .isEqualTo(kv.getKVValues("config/provider/").getConsulIndex());
        } finally {
            consul.stop();
        }
    }
}
