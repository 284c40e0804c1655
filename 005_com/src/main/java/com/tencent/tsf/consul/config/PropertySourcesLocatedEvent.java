/*
 * Application event carrying located contexts mapped to their Consul indexes. The map is a
 * LinkedHashMap, so listeners see contexts in insertion order, and the getter returns the same map
 * instance the constructor received.
 */
package com.tencent.tsf.consul.config;

import java.util.LinkedHashMap;

import org.springframework.context.ApplicationEvent;

/**
 * Event holding the located contexts and their consul indexes.
 */
public class PropertySourcesLocatedEvent extends ApplicationEvent {

    private static final long serialVersionUID = -5276840550795483438L;
    private final LinkedHashMap<String, Long> contextsToIndexes;

    public PropertySourcesLocatedEvent(Object source,
                                       LinkedHashMap<String, Long> contextsToIndexes) {
        super(source);
        this.contextsToIndexes = contextsToIndexes;
    }

    public LinkedHashMap<String, Long> getContextsToIndexes() {
        return contextsToIndexes;
    }

}
