package com.tencent.tsf.gateway.core.util;

import java.util.Collection;
import java.util.Map;

import org.springframework.tsf.core.util.JacksonSerializer;

/**
 * JSON of the gateway's answers.
 */
public class JsonUtils {

    public static String toJson(Object value) {
        return JacksonSerializer.serializer.serialize(value);
    }

    /**
     * A generic call's result names each object's Java class under "class": that key is dropped,
     * in nested maps and collections too. The value itself is changed and returned.
     */
    public static Object removeClass(Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            map.remove("class");
            map.values().forEach(JsonUtils::removeClass);
        } else if (value instanceof Collection) {
            ((Collection<?>) value).forEach(JsonUtils::removeClass);
        }
        return value;
    }
}
