/*
 * Takes a copy of another object's context string, properties map and initial index by reading its
 * fields of those names through reflection, and stamps the copy with the time it was taken. The
 * no-arg constructor and the getter/setter pairs let the copy be rebuilt later from stored data.
 */
package com.tencent.tsf.consul.config.cache;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.ReflectionUtils;

public class CacheConsulPropertySource implements Serializable {

    private static final long serialVersionUID = 60104751126847135L;
    private String context;
    /**
     * Starts as an empty insertion-ordered map. The copying constructor replaces it with the
     * source object's own map reference, not a copy of its entries.
     */
    private Map<String, Object> properties = new LinkedHashMap<>();
    private Long initialIndex;
    private Long updateTime;

    public CacheConsulPropertySource() {
    }

    /**
     * The fields are read in order, and the first failure ends the copy. For example, if the
     * source has no initialIndex field, context and properties are set, but initialIndex and
     * updateTime stay null. No exception reaches the caller.
     */
    public CacheConsulPropertySource(Object consulPropertySource) {
        try {
            this.context = getContextValue(consulPropertySource);
            this.properties = getPropertiesValue(consulPropertySource);
            this.initialIndex = getInitialIndexValue(consulPropertySource);
            this.updateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            // ignore any exception
        }
    }

    private String getContextValue(Object consulPropertySource) {
        // findField searches the class and its superclasses for a field with this exact name and
        // declared type. makeAccessible allows private fields to be read. If no such field exists,
        // the NullPointerException below aborts the copying constructor.
        Field properties = ReflectionUtils.findField(consulPropertySource.getClass(), "context", String.class);
        if(properties != null) {
            ReflectionUtils.makeAccessible(properties);
            return (String) ReflectionUtils.getField(properties, consulPropertySource);
        }
        throw new NullPointerException("consulPropertySource don't have a context");
    }
    private Map<String,Object> getPropertiesValue(Object consulPropertySource) {
        // The declared type must be exactly Map. A field declared as a concrete map class does not
        // match and ends in the exception below.
        Field properties = ReflectionUtils.findField(consulPropertySource.getClass(), "properties", Map.class);
        if(properties != null) {
            ReflectionUtils.makeAccessible(properties);
            return (Map) ReflectionUtils.getField(properties, consulPropertySource);
        }
        throw new NullPointerException("consulPropertySource don't have a properties");
    }

    private Long getInitialIndexValue(Object consulPropertySource) {
        // Only a field declared as the Long wrapper matches here. A primitive long field is not
        // found, so the copy stops at this step.
        Field properties = ReflectionUtils.findField(consulPropertySource.getClass(), "initialIndex", Long.class);
        if(properties != null) {
            ReflectionUtils.makeAccessible(properties);
            return (Long) ReflectionUtils.getField(properties, consulPropertySource);
        }
        throw new NullPointerException("consulPropertySource don't have a initialIndex");
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public Map<String, Object> getProperties() {
        return properties;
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

    /**
     * Holds milliseconds since the epoch at copy time. It is null when the copy failed before its
     * last step.
     */
    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }
}
