/*
 * Brave propagation accessors that write and read trace headers as string entries in a Map
 * carrier.
 */
package com.tencent.tsf.sleuth.instrument.rocketmq;

import brave.propagation.Propagation;

import java.util.Map;

final class RocketMQPropagation {

    /**
     * Removing before putting replaces any old value.
     */
    static final Propagation.Setter<Map<String, String>, String> SETTER = (carrier, key, value) -> {
        carrier.remove(key);
        carrier.put(key, value);
    };

    /**
     * An absent key yields null.
     */
    static final Propagation.Getter<Map<String, String>, String> GETTER = (carrier, key) -> {
        String result = carrier.get(key);
        if (result == null) {
            return null;
        }
        return result;
    };

    public RocketMQPropagation() {
    }
}
