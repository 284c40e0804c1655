package com.tencent.tsf.femas.common.context;

/*
 * Stand-in for the femas framework's RPC info (femas-common): the key-value context of the current
 * call on this thread, and the request being made.
 */

import com.tencent.tsf.femas.common.entity.Request;

import java.util.HashMap;
import java.util.Map;

public class RpcInfo {

    private final Metadata metadata = new Metadata();

    private Request request;

    public String get(String key) {
        return metadata.values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            metadata.values.remove(key);
        } else {
            metadata.values.put(key, value);
        }
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    RpcInfo copy() {
        RpcInfo copy = new RpcInfo();
        copy.metadata.putAll(metadata.values);
        copy.request = request;
        return copy;
    }

    @Override
    public String toString() {
        return "RpcInfo{" + metadata.values + ", request=" + request + '}';
    }

    public static class Metadata {

        private final Map<String, String> values = new HashMap<>();

        public Map<String, String> getAll() {
            return new HashMap<>(values);
        }

        public void putAll(Map<String, String> all) {
            if (all != null) {
                all.forEach((key, value) -> {
                    if (value != null) {
                        values.put(key, value);
                    }
                });
            }
        }

        public void reset() {
            values.clear();
        }
    }
}
