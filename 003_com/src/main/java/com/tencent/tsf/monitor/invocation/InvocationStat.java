/*
 * Holds one timed invocation record: the id and name kept by Stat, a wall-clock start and a
 * monotonic start taken at construction, plus kind, category (MS by default), HTTP method, local
 * and remote endpoints, status code and free-form tags. stop() closes the record once and derives
 * a microsecond duration, unless a caller sets the duration directly instead. compareTo orders
 * records by their millisecond start. The second constructor copies another record's timing and
 * endpoints and links a saved record.
 */
package com.tencent.tsf.monitor.invocation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.tencent.tsf.monitor.Stat;

import java.util.HashMap;

public class InvocationStat extends Stat implements Comparable<InvocationStat>{

    /**
     * Wall-clock start in milliseconds; it is the only field compareTo uses.
     */
    private final Long begin;

    @JsonIgnore
    private final Long beginNano;

    private Long end;

    private Long duration;

    public enum Kind {
        /**
         * rpcServer
         */
        SERVER,
        /**
         * rpcClient
         */
        CLIENT
    }

    /**
     * Each constant's name string equals the constant's own name, so valueOf on an upper-cased tag
     * value resolves it.
     */
    public enum Category {
        /**
         * 微服务
         */
        MS("MS"),
        /**
         * ES
         */
        ES("ES"),
        /**
         * mysql
         */
        MYSQL("MYSQL"),
        /**
         * CMQ
         */
        CMQ("CMQ"),
        /**
         * CKAFKA
         */
        CKAFKA("CKAFKA"),
        /**
         * APIGW
         */
        APIGW("APIGW"),

        /**
         * REDIS
         */
        REDIS("REDIS"),

        /**
         * MSGW
         */
        MSGW("MSGW");

        Category(String name) {
            this.name = name;
        }

        private String name;

        public String getName() {
            return name;
        }
    }

    private Category category = Category.MS;

    private Kind kind;

    private String httpMethod;

    /**
     * Set only by the copying constructor; records made with an id and name keep it null.
     */
    private final InvocationStat savedInvocationStat;

    private InvocationEndpoint local;

    private InvocationEndpoint remote;

    private String statusCode;

    private HashMap<String, Object> tags = new HashMap<>();


    public void setCategory(Category category) {
        this.category = category;
    }

    public InvocationStat(String id, String name) {
        super(id, name);
        begin = milliTime();
        beginNano = nanoTime();
        savedInvocationStat = null;
    }

    /**
     * Endpoints are shared references, not copies. Category, HTTP method and tags are not copied,
     * so the new record starts with MS, null and an empty map.
     */
    public InvocationStat(InvocationStat invocationStat, InvocationStat savedInvocationStat) {
        super(invocationStat.getId(), invocationStat.getName());
        this.begin = invocationStat.begin;
        this.beginNano = invocationStat.beginNano;
        this.end = invocationStat.end;
        this.duration = invocationStat.duration;
        this.kind = invocationStat.kind;
        this.local = invocationStat.local;
        this.remote = invocationStat.remote;
        this.statusCode = invocationStat.statusCode;
        this.savedInvocationStat = savedInvocationStat;
    }

    public Long getBegin() {
        return begin;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Category getCategory() {
        return category;
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public InvocationEndpoint getLocal() {
        return local;
    }

    public void setLocal(InvocationEndpoint local) {
        this.local = local;
    }

    public InvocationEndpoint getRemote() {
        return remote;
    }

    public void setRemote(InvocationEndpoint remote) {
        this.remote = remote;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public InvocationStat getSavedInvocationStat() {
        return savedInvocationStat;
    }

    public HashMap<String, Object> getTags() {
        return tags;
    }

    public void setTags(HashMap<String, Object> tags) {
        this.tags = tags;
    }

    public Object getTag(String key) {
        return tags.get(key);
    }

    public void setTag(String key, Object value) {
        tags.put(key, value);
    }

    @Override
    public int compareTo(InvocationStat invocationStat) {
        if (this.begin > invocationStat.begin) {
            return 1;
        } else if (this.begin < invocationStat.begin) {
            return -1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "InvocationStat{" + "id=" + getId() + ", begin=" + begin + ", category=" + category + ", kind=" + kind + '}';
    }

    private static long milliTime() {
        return System.currentTimeMillis();
    }

    private static long nanoTime() {
        return System.nanoTime();
    }

    /**
     * Synchronized and idempotent: once end is set, later calls return unchanged. The duration
     * comes from the monotonic clock in microseconds with a floor of 1; 2,500,000 ns elapsed gives
     * 2,500, and 300 ns gives 0, which is raised to 1.
     */
    public synchronized void stop() {
        if (end != null) {
            return;
        }
        if (null == begin) {
            throw new IllegalStateException("Stat [" + this + "] has not been started");
        }
        if (null == end) {
            end = milliTime();
        }
        // duration in microseconds, at least 1
        if (null == beginNano) {
            this.duration = Math.max(1, end - begin) * 1000;
        } else {
            this.duration = Math.max(1, (nanoTime() - beginNano) / 1000);
        }
    }
}
