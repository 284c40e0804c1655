/*
 * Holds process-wide static state for Consul config: a sentinel index, a map of modify indexes
 * with their update times, and a map of raw key-value responses. Both maps are ConcurrentHashMaps,
 * so they allow concurrent access but reject null keys and values.
 */
package com.tencent.tsf.consul.config;

import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConsulConfigContextManager {

    public static final Long EMPTY_VALUE_CONSUL_INDEX = -1L;

    public static final Map<String, ConsulModifyIndex> consulModifyIndexes = new ConcurrentHashMap<String, ConsulModifyIndex>();
    public static final Map<String, Response<List<GetValue>>> contextResponse = new ConcurrentHashMap<String, Response<List<GetValue>>>();

    /**
     * Mutable pair of a modify index and the time it was last updated. Both are boxed Longs and
     * stay null when built with the no-argument constructor.
     */
    public static class ConsulModifyIndex {

        private Long index;

        private Long lastUpdateTimeStamp;

        public ConsulModifyIndex() {
        }

        public ConsulModifyIndex(Long index, Long lastUpdateTimeStamp) {
            this.index = index;
            this.lastUpdateTimeStamp = lastUpdateTimeStamp;
        }

        public Long getIndex() {
            return index;
        }

        public void setIndex(Long index) {
            this.index = index;
        }

        public Long getLastUpdateTimeStamp() {
            return lastUpdateTimeStamp;
        }

        public void setLastUpdateTimeStamp(Long lastUpdateTimeStamp) {
            this.lastUpdateTimeStamp = lastUpdateTimeStamp;
        }
    }


}
