/*
 * Records one timed call. The constructor stamps a wall-clock start in milliseconds and a
 * monotonic start in nanoseconds, callers fill in kind, endpoints and status through setters, and
 * stop() fixes the end time and a duration in microseconds. The two-argument constructor copies
 * every recorded value into a new instance that also points at a saved stat, so a continued stat
 * stays linked to the one it replaced. Identity is the id alone, while ordering uses the
 * millisecond start.
 */
package com.tencent.tsf.atom.monitor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.tencent.tsf.femas.common.util.TimeUtil;

public class Stat implements Comparable<Stat>{
    public static enum Kind { SERVER, CLIENT }
    public static enum Category {
        MS,     //基于微服务调用
        ES,     //基于ES调用
        MYSQL,  //基于mysql调用
        CMQ,    //基于CMQ调用
        CKAFKA, //基于CKAFKA调用
        API,    //基于API
        REDIS   //基于REDIS调用
    }

    private final String id;
    private final String name;
    private final Long begin;
    /**
     * Kept out of JSON output; stop() uses it to measure elapsed time with System.nanoTime, which
     * does not follow wall-clock adjustments.
     */
    @JsonIgnore
    private final Long beginNano;
    private Long end;
    private Long duration;
    /**
     * Fixed to MS for every instance, since no constructor or setter assigns it.
     */
    private final Category category = Category.MS;
    private Kind kind;
    /**
     * Set only by the copy constructor; the first constructor leaves it null.
     */
    private final Stat savedInvocationStat;
    private Endpoint local;
    private Endpoint remote;
    private String statusCode;

    /**
     * Constructs a new stat that starts now.
     *
     * @param id   the main id of the stat
     * @param name the name of the stat
     */
    public Stat(String id, String name){
        this.id = id;
        this.name = name;
        this.begin = milliTime();
        this.beginNano = nanoTime();
        this.savedInvocationStat = null;
    }

    /**
     * Constructs a copy of the stat that remembers the given saved stat.
     */
    public Stat(Stat current, Stat saved){
        this.id = current.getId();
        this.name = current.getName();
        this.begin = current.begin;
        this.beginNano = current.beginNano;
        this.end = current.end;
        this.duration = current.duration;
        this.kind = current.kind;
        this.local = current.local;
        this.remote = current.remote;
        this.statusCode = current.statusCode;
        this.savedInvocationStat = saved;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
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

    public Endpoint getLocal() {
        return local;
    }

    public void setLocal(Endpoint local) {
        this.local = local;
    }

    public Endpoint getRemote() {
        return remote;
    }

    public void setRemote(Endpoint remote) {
        this.remote = remote;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public Stat getSavedInvocationStat() {
        return savedInvocationStat;
    }

    @Override
    public int compareTo(Stat stat) {
        // Orders by millisecond start only, so two stats begun in the same millisecond compare as
        // 0 even when their ids differ.
        if(this.begin > stat.begin){
            return 1;
        }
        if(this.begin < stat.begin){
            return -1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "Stat{" +
                "id=" + getId() +
                ", begin=" + begin +
                ", category=" + category +
                ", kind=" + kind +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Stat) {
            Stat that = (Stat) o;
            // Only the id is compared, so a copy made by the two-argument constructor equals its
            // source.
            return this.id.equals(that.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    private static long milliTime() {
        return TimeUtil.currentTimeMillis();
    }

    private static long nanoTime() {
        return System.nanoTime();
    }

    /**
     * Sets the stat's end point and its duration in microseconds. Does nothing if the stat
     * has already been stopped.
     *
     * @throws IllegalStateException if this stat has not been started
     */
    public synchronized void stop() {
        // A second call returns here, so end and duration keep their first values; synchronized
        // stops two concurrent callers from both computing them.
        if (end != null) {
            return;
        }
        if (null == begin) {
            throw new IllegalStateException("Stat [" + this + "] has not been started");
        }
        if (null == end) {
            end = milliTime();
        }
        // Example for the millisecond branch: end equal to begin gives max(1, 0) × 1000 = 1000 µs.
        if (null == beginNano) {
            // without a nano start time, the duration is derived from milliseconds
            duration = Math.max(1, end - begin) * 1000;
        } else {
            // Example: 2,500,000 ns elapsed gives 2500 µs; 400 ns divides to 0 and is raised to 1.
            duration = Math.max(1, (nanoTime() - beginNano) / 1000);
        }
    }
}
