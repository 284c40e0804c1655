/*
 * Holds one context's properties in an insertion-ordered map that Spring reads through getProperty
 * and getPropertyNames. init() fills it: it makes the context end in a slash, reads every key
 * under it with the ACL token, records the Consul index of that read and stores the properties.
 * setProperties and setInitialIndex let a source be filled from other data without a read.
 */
package com.tencent.tsf.consul.config;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.tencent.tsf.consul.TsfConsulClient;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.StringUtils;

/**
 * The properties of one config context in Consul KV. The fields context, properties and initialIndex are
 * read by name by the local cache (CacheConsulPropertySource).
 */
public class ConsulPropertySource extends EnumerablePropertySource<TsfConsulClient> {

    private String context;

    private ConsulConfigProperties configProperties;

    /**
     * Keeps entries in the order they were put, which is the order getPropertyNames reports.
     */
    private Map<String, Object> properties = new LinkedHashMap<>();

    /**
     * Consul index of the read that filled this source; null until init() or setInitialIndex runs.
     */
    private Long initialIndex;

    public ConsulPropertySource(String context, TsfConsulClient source, ConsulConfigProperties configProperties) {
        // The name given to super is the context before a trailing slash is added, so getName()
        // and getContext() can differ after init().
        super(context, source);
        this.context = context;
        this.configProperties = configProperties;
    }

    /**
     * Reads every key under the context: KEY_VALUE keys become properties (slashes turn into dots),
     * PROPERTIES and YAML are parsed from the data key.
     */
    public void init() {
        if (!context.endsWith("/")) {
            context = context + "/";
        }
        // QueryParams.DEFAULT makes this a plain read that returns at once rather than a blocking
        // wait.
        Response<List<GetValue>> response = source.consulClient().getKVValues(context, configProperties.getAclToken(), QueryParams.DEFAULT);
        // The index is kept even when nothing lies under the context, so an empty context still
        // has one.
        initialIndex = response.getConsulIndex();
        if (response.getValue() == null) {
            return;
        }
        ConsulConfigProperties.Format format = configProperties.getFormat();
        for (GetValue getValue : response.getValue()) {
            // Strips the context, e.g. config/app/ and key config/app/server/port give
            // server/port, stored below as server.port; replace removes every occurrence, not only
            // the leading one.
            String key = getValue.getKey().replace(context, "");
            if (format == ConsulConfigProperties.Format.KEY_VALUE) {
                // A key ending in a slash is a folder entry and is skipped.
                if (!key.endsWith("/")) {
                    properties.put(key.replace('/', '.'), getValue.getDecodedValue());
                }
            } else if (configProperties.getDataKey().equals(key)) {
                parseValue(getValue, format);
            }
        }
    }

    protected void parseValue(GetValue getValue, ConsulConfigProperties.Format format) {
        String value = getValue.getDecodedValue();
        // A data key with no value adds nothing.
        if (value == null) {
            return;
        }
        Properties props = new Properties();
        if (format == ConsulConfigProperties.Format.PROPERTIES) {
            try {
                props.load(new StringReader(value));
            } catch (IOException e) {
                throw new IllegalArgumentException("Can not parse the properties of " + getValue.getKey(), e);
            }
        } else if (format == ConsulConfigProperties.Format.YAML) {
            YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();
            yaml.setResources(new ByteArrayResource(value.getBytes(StandardCharsets.UTF_8)));
            // YAML nesting is flattened to dotted keys, e.g. server: port: 80 gives
            // server.port=80; a FILES format reaching this method leaves props empty and adds
            // nothing.
            props = yaml.getObject();
        }
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            // Entries are added on top of what is already there, so a key with the same name
            // replaces the earlier value.
            properties.put(entry.getKey().toString(), entry.getValue());
        }
    }

    public String getContext() {
        return context;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Long getInitialIndex() {
        return initialIndex;
    }

    public void setInitialIndex(Long initialIndex) {
        this.initialIndex = initialIndex;
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String[] getPropertyNames() {
        return StringUtils.toStringArray(properties.keySet());
    }
}
