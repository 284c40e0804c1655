/*
 * locate builds context names from the prefix, the default context, the application name, the
 * active profiles and the suffixes. It reverses that list so the most specific context comes
 * first, reads each context into a ConsulPropertySource and adds it to one CompositePropertySource
 * named consul. If a read fails, the cached copy is used; with no cache, failFast rethrows and
 * otherwise the context is skipped. Each context kept records its index and the current time in
 * ConsulConfigContextManager.consulModifyIndexes, and the finished composite is published before
 * it is returned.
 */
package com.tencent.tsf.consul.config;

import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.consul.config.cache.CacheConsulPropertySource;
import com.tencent.tsf.consul.config.cache.CacheConsulPropertySourceUtils;
import com.tencent.tsf.consul.config.cache.ConsulConfigCacheClient;
import com.tencent.tsf.consul.config.watch.ConsulRefreshPublisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Locates the application's config in Consul KV at start and on each refresh. Each context read is saved to
 * the local cache; a context that can not be read comes from that cache. The contexts and their Consul
 * indexes go to ConsulConfigContextManager for the watch, the whole config to ConsulRefreshPublisher.
 */
public class ConsulPropertySourceLocator implements PropertySourceLocator {

    private static final Logger log = LoggerFactory.getLogger(ConsulPropertySourceLocator.class);

    private final TsfConsulClient consul;

    private final ConsulConfigProperties properties;

    private final ConsulConfigCacheClient consulConfigCacheClient;

    public ConsulPropertySourceLocator(TsfConsulClient consul, ConsulConfigProperties properties, ConsulConfigCacheClient consulConfigCacheClient) {
        this.consul = consul;
        this.properties = properties;
        this.consulConfigCacheClient = consulConfigCacheClient;
    }

    @Override
    public PropertySource<?> locate(Environment environment) {
        // A non-configurable environment yields null, so no Consul source is added.
        if (!(environment instanceof ConfigurableEnvironment)) {
            return null;
        }
        ConfigurableEnvironment env = (ConfigurableEnvironment) environment;
        // An explicit name wins over spring.application.name; when both are missing only the
        // default context is read.
        String appName = properties.getName() != null ? properties.getName() : env.getProperty("spring.application.name");
        List<String> profiles = Arrays.asList(env.getActiveProfiles());
        // FILES reads one key per suffix, e.g. config/application.yml; the other formats read the
        // folder config/application/.
        List<String> suffixes = properties.getFormat() == ConsulConfigProperties.Format.FILES
                ? Arrays.asList(".yml", ".yaml", ".properties") : Collections.singletonList("/");

        // lowest precedence first, reversed below
        List<String> contexts = new ArrayList<>();
        addContexts(contexts, getContext(properties.getDefaultContext()), profiles, suffixes);
        if (appName != null) {
            addContexts(contexts, getContext(appName), profiles, suffixes);
        }
        // With prefix config, name app and profile dev, the list after reversing is
        // config/app,dev/, config/app/, config/application,dev/, config/application/;
        // CompositePropertySource returns the first source that has a property, so earlier entries
        // win.
        Collections.reverse(contexts);

        CompositePropertySource composite = new CompositePropertySource("consul");
        for (String context : contexts) {
            ConsulPropertySource propertySource = create(context);
            try {
                read(propertySource);
                // Only a read that fully succeeded reaches saveCache.
                consulConfigCacheClient.saveCache(context, new CacheConsulPropertySource(propertySource));
            } catch (Exception e) {
                CacheConsulPropertySource cache = consulConfigCacheClient.loadCache(context, CacheConsulPropertySource.class);
                if (cache == null) {
                    if (properties.isFailFast()) {
                        log.error("Unable to load consul config from " + context, e);
                        // rethrowRuntimeException throws, so the warning and continue below run
                        // only when failFast is off.
                        ReflectionUtils.rethrowRuntimeException(e);
                    }
                    log.warn("Unable to load consul config from " + context, e);
                    // A skipped context gets no index entry and no place in the composite.
                    continue;
                }
                log.warn("Unable to load consul config from {}, using the local cache: {}", context, e.toString());
                // a value read but not parsed keeps the index it was read at, so the watch waits for its next change
                Long readIndex = propertySource.getInitialIndex();
                // The source read from Consul is replaced by one rebuilt from the cached copy.
                propertySource = CacheConsulPropertySourceUtils.toConsulPropertySource(cache, context, consul, properties);
                if (readIndex != null) {
                    propertySource.setInitialIndex(readIndex);
                }
            }
            // The put replaces any entry for the same context left by an earlier locate.
            ConsulConfigContextManager.consulModifyIndexes.put(context, new ConsulConfigContextManager.ConsulModifyIndex(
                    propertySource.getInitialIndex(), System.currentTimeMillis()));
            composite.addPropertySource(propertySource);
        }
        // Runs on every locate, so each refresh that reaches here publishes the whole composite
        // again.
        ConsulRefreshPublisher.publishConsulConfigRefreshEvent(this, composite);
        return composite;
    }

    private ConsulPropertySource create(String context) {
        return properties.getFormat() != ConsulConfigProperties.Format.FILES
                ? new ConsulPropertySource(context, consul, properties) : new ConsulFilesPropertySource(context, consul, properties);
    }

    /**
     * For FILES the context is a single key read with getKVValue; its index is stored before init
     * parses it, so a parse failure still leaves an index for the cache path in locate.
     */
    private void read(ConsulPropertySource propertySource) {
        if (!(propertySource instanceof ConsulFilesPropertySource)) {
            propertySource.init();
            return;
        }
        ConsulFilesPropertySource filesPropertySource = (ConsulFilesPropertySource) propertySource;
        Response<GetValue> response = consul.consulClient().getKVValue(filesPropertySource.getContext(), properties.getAclToken());
        filesPropertySource.setInitialIndex(response.getConsulIndex());
        // A missing key leaves an empty source with an index rather than raising an error.
        if (response.getValue() != null) {
            filesPropertySource.init(response.getValue());
        }
    }

    private String getContext(String name) {
        // An empty or blank prefix puts contexts at the KV root.
        return StringUtils.hasText(properties.getPrefix()) ? properties.getPrefix() + "/" + name : name;
    }

    /**
     * Adds the base context once per suffix, then each profile's context once per suffix, in
     * active-profile order.
     */
    private void addContexts(List<String> contexts, String baseContext, List<String> profiles, List<String> suffixes) {
        for (String suffix : suffixes) {
            contexts.add(baseContext + suffix);
        }
        for (String profile : profiles) {
            for (String suffix : suffixes) {
                contexts.add(baseContext + properties.getProfileSeparator() + profile + suffix);
            }
        }
    }
}
