/*
 * Turns raw invocation samples into per-minute aggregates and buffers them until they are drained
 * for reporting. aggregate folds a batch of InvocationStat samples into AggregatedStat objects
 * keyed by category, kind, minute-aligned timestamp, tags and endpoints. Each one carries counts,
 * status classes, duration statistics and histogram slots built from InvocationProperties.
 * putAggregatedStats merges those results into a shared pending map, and
 * getAggregatedStatListByTimestamp removes every bucket at or before a given second and raises a
 * threshold so that later, older buckets are dropped. The pending map and threshold are touched
 * only inside those two synchronized methods, while aggregate works on a local map; all combining
 * goes through the static merge, which folds the second stat into the first in place.
 */
package com.tencent.tsf.monitor.invocation;

import com.tencent.tsf.monitor.invocation.autoconfig.InvocationProperties;
import com.tencent.tsf.monitor.util.HttpStatusUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.springframework.util.CollectionUtils;

/**
 * Holds one pending buffer per instance; the same InvocationProperties drive the success codes,
 * quantile keys and histogram boundaries for every aggregate call, so all stats it produces share
 * one boundary layout.
 */
public class InvocationStatAggregation {
    /**
     * Read on every aggregate call; its boundary list length decides how many histogram slots each
     * AggregatedStat carries, which merge later adds slot by slot.
     */
    private final InvocationProperties invocationProperties;

    public InvocationStatAggregation(InvocationProperties invocationProperties) {
        this.invocationProperties = invocationProperties;
    }

    //待上报的聚合数据,key与value为同一对象,便于按equals合并
    private Map<AggregatedStat, AggregatedStat> aggregatedStatsMap = new HashMap<>();

    //时间戳阈值,早于此值的聚合数据不再合并
    private Long timestampThreshold = 0L;

    /*
     * 将aggregate返回的集合合并到 aggregatedStatsMap 当中
     * */
    public synchronized void putAggregatedStats(List<AggregatedStat> aggregatedStatsToMerge) {
        // A null or empty batch is ignored, which also covers the null that aggregate returns for
        // empty input.
        if (CollectionUtils.isEmpty(aggregatedStatsToMerge)) {
            return;
        }
        // For each incoming stat, HashMap.merge either stores it as both key and value or calls
        // merge(existing, incoming), which mutates the stored object; the incoming object is not
        // kept once a match exists.
        for (AggregatedStat aggregatedStatToMerge : aggregatedStatsToMerge) {
            // Buckets older than the last drained timestamp are discarded, while a bucket whose
            // timestamp equals the threshold is still accepted. Example: after draining with 120,
            // stats stamped 60 are dropped and those stamped 120 or 180 are merged.
            if (aggregatedStatToMerge.timestamp >= timestampThreshold) {
                //旧对象value,新对象value,合并规则
                aggregatedStatsMap.merge(aggregatedStatToMerge, aggregatedStatToMerge, InvocationStatAggregation::merge);
            }
        }
    }

    //返回时间戳小于等于timestamp的聚合数据并从原集合中删除
    public synchronized List<AggregatedStat> getAggregatedStatListByTimestamp(Long timestamp) {
        // Drains buckets in ascending timestamp order: the copy is sorted newest first and then
        // walked from its tail, so the oldest entries are examined first and the walk stops at the
        // first one newer than timestamp. Example: pending stamps 60, 120 and 180 with timestamp
        // 120 sort to [180, 120, 60]; indices 2 and 1 are taken and removed, index 0 ends the
        // loop, and the result is [60, 120].
        List<AggregatedStat> resultList = new ArrayList<>();
        // Sorting a copy of the values lets entries be removed from the map inside the loop
        // without disturbing iteration.
        List<AggregatedStat> aggregatedStats = new ArrayList<>(aggregatedStatsMap.values());
        if (!CollectionUtils.isEmpty(aggregatedStats)) {
            // Larger timestamps come first here, the opposite of AggregatedStat.compareTo, which
            // is why the loop below walks backwards.
            Collections.sort(aggregatedStats, new Comparator<AggregatedStat>() {
                @Override
                public int compare(AggregatedStat o1, AggregatedStat o2) {
                    if (o1.timestamp < o2.timestamp) {
                        return 1;
                    }
                    if (o1.timestamp > o2.timestamp) {
                        return -1;
                    }
                    return 0;
                }
            });
            for (int i = aggregatedStats.size() - 1; i >= 0; i--) {
                if (timestamp >= aggregatedStats.get(i).getTimestamp()) {
                    resultList.add(aggregatedStats.get(i));
                    // Removal looks the stat up through its own equals and hashCode, so it finds
                    // the entry because key and value are the same object with unchanged tags and
                    // endpoints.
                    aggregatedStatsMap.remove(aggregatedStats.get(i));
                } else {
                    // Everything at lower indices in the sorted copy is newer, so nothing further
                    // can qualify.
                    break;
                }
            }
        }
        // The threshold is set even when nothing was drained, and to whatever value is passed, so
        // a smaller timestamp than before lowers it again.
        timestampThreshold = timestamp;
        return resultList;
    }


    /**
     * Builds one AggregatedStat per sample with every counter set for that single call, then folds
     * samples that compare equal into one via merge; the returned list holds one entry per
     * distinct bucket and is null, not empty, for null or empty input.
     */
    public List<AggregatedStat> aggregate(List<InvocationStat> invocationStats) {
        if (CollectionUtils.isEmpty(invocationStats)) {
            return null;
        }
        // Local map only, so this method needs no lock; the shared buffer is untouched until
        // putAggregatedStats.
        Map<AggregatedStat, AggregatedStat> resultMap = new HashMap<>();
        // Begin is divided by 1000 and floored to a multiple of 60 seconds, so all samples within
        // the same minute share a bucket timestamp; for example begin 125500 gives 125 seconds and
        // bucket 120.
        for (InvocationStat invocationStat : invocationStats) {
            //时间戳,使用秒来代替毫秒
            long timestampSec = invocationStat.getBegin() / 1000L;
            //60秒为聚合步长
            Long timestampMin = timestampSec - timestampSec % 60L;

            //某一个采样点的类型聚合对象
            AggregatedStat aggregatedStat = new AggregatedStat(invocationStat.getCategory(), invocationStat.getKind(), timestampMin);
            //请求方法
            aggregatedStat.setHttpMethod(invocationStat.getHttpMethod());

            //本地方法信息放进去
            aggregatedStat.setLocal(invocationStat.getLocal());
            //远程方法信息放进去
            aggregatedStat.setRemote(invocationStat.getRemote());
            //此时聚合请求次数为1
            aggregatedStat.setAmount(1L);
            //http请求返回的状态码+1
            aggregatedStat.addCode(invocationStat.getStatusCode(), 1L);
            //统计接口的成功次数和失败次数,统计成功和失败的状态码
            if (invocationProperties.getHttpStatusCodeList().contains(invocationStat.getStatusCode())) {
                // Success or error depends only on the configured status code list, independently
                // of the status class set just below, so a code missing from the list counts as an
                // error even when its class is SUCCESSFUL.
                aggregatedStat.setSuccess_count(1L);
            } else {
                aggregatedStat.setError_count(1L);
            }
            // HttpStatusUtils maps the code string to a class name; each known name sets exactly
            // one class counter to 1 and any other result falls to statusOtherError, and merge
            // applies the same mapping to the code map keys.
            String statusSerial = HttpStatusUtils.httpStatusSerial(invocationStat.getStatusCode());
            switch (statusSerial) {
                case "INFORMATIONAL":
                    aggregatedStat.setStatusInformational(1L);
                    break;
                case "SUCCESSFUL":
                    aggregatedStat.setStatusSuccessful(1L);
                    break;
                case "REDIRECTION":
                    aggregatedStat.setStatusRedirection(1L);
                    break;
                case "CLIENT_ERROR":
                    aggregatedStat.setStatusClientError(1L);
                    break;
                case "SERVER_ERROR":
                    aggregatedStat.setStatusServerError(1L);
                    break;
                case "connect_error":
                    aggregatedStat.setStatusConnectError(1L);
                    break;
                case "timeout_error":
                    aggregatedStat.setStatusTimeoutError(1L);
                    break;
                case "unavailable_error":
                    aggregatedStat.setStatusUnavailableError(1L);
                    break;
                default:
                    aggregatedStat.setStatusOtherError(1L);
            }
            //设置平均调用时间,存入总调用时间
            //调用时间只会有一次,所以相对于之前的状态码不同,调用时间简单一些处理
            //duration 换算为毫秒,如果为负数,则设置为0
            double duration = invocationStat.getDuration() < 0 ? 0 : saveDecimal(invocationStat.getDuration() / 1000D);

            // The duration is getDuration() divided by 1000 and rounded to two decimals, with
            // negatives forced to 0; e.g. 12346 becomes 12.35. With one sample, average, sum, min
            // and max all equal it, which is what merge expects as starting values.
            aggregatedStat.setAvgDuration(duration);
            //聚合中的累计调用时间
            aggregatedStat.setSumDuration(duration);

            //最大时间和最小时间设置为采样当前的时间
            aggregatedStat.setMax_ms(duration);
            aggregatedStat.setMin_ms(duration);


            //把采样数据添加到AggregatedStat里面，供计算频率分布使用
            aggregatedStat.getDurationList().add(duration);

            //设置quantile
            invocationProperties.getQuantiles().forEach(quantile -> {
                // Every configured quantile key, in its String.valueOf form, maps to this single
                // duration.
                Double d = aggregatedStat.getQuantiles().put(String.valueOf(quantile), duration);
            });

            //计算每个时间段的数据
            for (int i = 0; i < invocationProperties.getBoundaries().size(); i++) {
                // Slot i counts durations in [boundary(i-1), boundary(i)), with 0 as the lower
                // edge of slot 0, and a final slot after the loop counts durations at or above the
                // last boundary, so the list ends up one longer than the boundary list. Example:
                // boundaries [50, 100] with duration 70 give [0, 1, 0], and 150 gives [0, 0, 1].
                Double min = 0.0;
                if (i > 0) {
                    min = invocationProperties.getBoundaries().get(i - 1) * 1.0;
                }
                Double max = invocationProperties.getBoundaries().get(i) * 1.0;
                if (duration >= min && duration < max) {
                    aggregatedStat.getBoundaries().add(1L);
                } else {
                    aggregatedStat.getBoundaries().add(0L);
                }
            }
            // Requires at least one configured boundary, since on an empty list get(size - 1)
            // throws IndexOutOfBoundsException and the whole batch aborts.
            if (duration >= invocationProperties.getBoundaries().get(invocationProperties.getBoundaries().size() - 1) * 1.0) {
                aggregatedStat.getBoundaries().add(1L);
            } else {
                aggregatedStat.getBoundaries().add(0L);
            }

            // Fixed millisecond ranges independent of the configured boundaries; exactly one
            // counter is set per sample and each lower edge is inclusive, e.g. 50.0 lands in the
            // 50 to 100 range.
            if (duration < 50D) {
                aggregatedStat.setDurationRange_50_ms(1L);
            } else if (duration < 100D) {
                aggregatedStat.setDurationRange_50_100_ms(1L);
            } else if (duration < 200D) {
                aggregatedStat.setDurationRange_100_200_ms(1L);
            } else if (duration < 300D) {
                aggregatedStat.setDurationRange_200_300_ms(1L);
            } else if (duration < 400D) {
                aggregatedStat.setDurationRange_300_400_ms(1L);
            } else if (duration < 500D) {
                aggregatedStat.setDurationRange_400_500_ms(1L);
            } else if (duration < 800D) {
                aggregatedStat.setDurationRange_500_800_ms(1L);
            } else if (duration < 1200D) {
                aggregatedStat.setDurationRange_800_1200_ms(1L);
            } else if (duration < 1600D) {
                aggregatedStat.setDurationRange_1200_1600_ms(1L);
            } else if (duration < 2000D) {
                aggregatedStat.setDurationRange_1600_2000_ms(1L);
            } else {
                aggregatedStat.setDurationRange_2000_ms(1L);
            }

            //再加上指标定义的标签
            aggregatedStat.setTags(invocationStat.getTags());
            // Tags, endpoints, category, kind and timestamp must all be set before this point
            // because they feed equals and hashCode; changing them after the stat is a map key
            // would hide it from lookups. HTTP method is not part of equality, so samples
            // differing only in method merge and keep the first one's method.
            resultMap.merge(aggregatedStat, aggregatedStat, InvocationStatAggregation::merge);
        }
        // Callers get the merged objects themselves; those same instances become keys and values
        // in the pending map when passed to putAggregatedStats.
        return new ArrayList<>(resultMap.values());
    }

    /**
     * Folds stat2 into stat1 and returns stat1, leaving stat2 unchanged; counts, status classes,
     * histogram slots and duration totals are summed, min and max are combined, and the sample
     * list grows only while below 1000 entries.
     */
    private static AggregatedStat merge(AggregatedStat stat1, AggregatedStat stat2) {
        // Keeps stat1's count from before the addition for the average computed below.
        Long amount = stat1.amount;
        stat1.amount += stat2.amount;

        // These add up correctly because each one-sample stat from aggregate sets exactly one of
        // the two to 1.
        stat1.error_count += stat2.error_count;
        stat1.success_count += stat2.success_count;

        //对不同状态码的数量进行统计
        for (Map.Entry<String, Long> entry : stat2.code.entrySet()) {
            String key = entry.getKey();
            // Code counts are summed per key, and each key's status class counter grows by stat2's
            // count for that code, keeping class totals consistent with the code map when both
            // stats came from aggregate.
            if (stat1.code.containsKey(key)) {
                stat1.code.put(key, stat1.code.get(key) + stat2.code.get(key));
            } else {
                stat1.code.put(key, stat2.code.get(key));
            }
            //对各种http状态做聚合
            String statusSerial = HttpStatusUtils.httpStatusSerial(key);
            switch (statusSerial) {
                case "INFORMATIONAL":
                    stat1.statusInformational += entry.getValue();
                    break;
                case "SUCCESSFUL":
                    stat1.statusSuccessful += entry.getValue();
                    break;
                case "REDIRECTION":
                    stat1.statusRedirection += entry.getValue();
                    break;
                case "CLIENT_ERROR":
                    stat1.statusClientError += entry.getValue();
                    break;
                case "SERVER_ERROR":
                    stat1.statusServerError += entry.getValue();
                    break;
                case "connect_error":
                    stat1.statusConnectError += entry.getValue();
                    break;
                case "timeout_error":
                    stat1.statusTimeoutError += entry.getValue();
                    break;
                case "unavailable_error":
                    stat1.statusUnavailableError += entry.getValue();
                    break;
                default:
                    stat1.statusOtherError += entry.getValue();
            }
        }
        //duration 单位毫秒
        stat1.avgDuration = saveDecimal((stat1.sumDuration + stat2.sumDuration) / (amount + stat2.amount));
        // The average just computed divides the combined sum by the combined count and rounds to
        // two decimals; e.g. stat1 with amount 2 and sum 30 plus stat2 with amount 1 and sum 12
        // gives 42 / 3 = 14. The sum is updated only after that, since the average already added
        // stat2's sum itself.
        stat1.sumDuration += stat2.sumDuration;
        // Min and max of one-sample stats start at that sample's duration, so the combined values
        // are taken over real samples rather than the field default 0.
        stat1.min_ms = stat1.min_ms < stat2.min_ms ? stat1.min_ms : stat2.min_ms;
        stat1.max_ms = stat1.max_ms > stat2.max_ms ? stat1.max_ms : stat2.max_ms;
        //各耗时区间的请求数分别相加
        stat1.durationRange_50_ms += stat2.durationRange_50_ms;
        stat1.durationRange_50_100_ms += stat2.durationRange_50_100_ms;
        stat1.durationRange_100_200_ms += stat2.durationRange_100_200_ms;
        stat1.durationRange_200_300_ms += stat2.durationRange_200_300_ms;
        stat1.durationRange_300_400_ms += stat2.durationRange_300_400_ms;
        stat1.durationRange_400_500_ms += stat2.durationRange_400_500_ms;
        stat1.durationRange_500_800_ms += stat2.durationRange_500_800_ms;
        stat1.durationRange_800_1200_ms += stat2.durationRange_800_1200_ms;
        stat1.durationRange_1200_1600_ms += stat2.durationRange_1200_1600_ms;
        stat1.durationRange_1600_2000_ms += stat2.durationRange_1600_2000_ms;
        stat1.durationRange_2000_ms += stat2.durationRange_2000_ms;

        // Adds histogram slots by index over stat1's length; this relies on both lists having the
        // same length, which holds when both came from aggregate with the same boundary
        // configuration.
        List<Long> newBoundaries = new ArrayList<>();
        for (int i = 0; i < stat1.getBoundaries().size(); i++) {
            newBoundaries.add(i, stat1.getBoundaries().get(i) + stat2.getBoundaries().get(i));
        }
        stat1.setBoundaries(newBoundaries);

        //采样数据不足1000个时继续合并采样数据
        if (stat1.getDurationList().size() < 1000) {
            // Appending is checked before the size test, so a list can pass 1000: 999 samples plus
            // 5 incoming make 1004.
            stat1.getDurationList().addAll(stat2.getDurationList());
        }
        //采样数据超过1000个时,分位数改用区间计算
        if (stat1.getDurationList().size() > 1000) {
            // Once set, the flag stays true through later merges, since only this line changes it
            // here.
            stat1.setUseBoundariesForQuantile(true);
        }

        // Returning stat1 makes HashMap.merge keep the original object as the stored value, which
        // is also its key.
        return stat1;
    }

    //保留最多2位小数
    private static Double saveDecimal(Double data) {
        // A new DecimalFormat per call means no instance is shared between threads, which matters
        // because aggregate runs outside any lock; Locale.ROOT symbols make the output use '.' so
        // Double.valueOf parses it under any default locale. The pattern keeps at most two
        // fraction digits with DecimalFormat's default half-even rounding, e.g. 3.456 becomes 3.46
        // and 2.0 becomes 2.
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Double.valueOf(df.format(data));
    }

    /**
     * One aggregation bucket for one minute; its identity comes from category, kind, timestamp,
     * tags and endpoints, while every other field is a running total or statistic that merge
     * accumulates. Instances serve as mutable map keys, so identity fields must not change while
     * stored.
     */
    public static class AggregatedStat implements Comparable<AggregatedStat> {
        //调用类别
        private final InvocationStat.Category category;
        //调用种类
        private final InvocationStat.Kind kind;
        //请求方法
        private String httpMethod;
        //聚合时间戳,单位秒,按分钟对齐
        private final Long timestamp;
        //统计周期
        private Long period = 60L;
        // 本地端点
        private InvocationEndpoint local = null;
        // 远程端点
        private InvocationEndpoint remote = null;
        //请求总数
        private Long amount = 0L;
        //response状态码统计
        private Map<String, Long> code = new HashMap<>();
        //1开头的 informational 状态码统计
        private Long statusInformational = 0L;
        //2开头的 successful 状态码统计
        private Long statusSuccessful = 0L;
        //3开头的 redirection 状态码统计
        private Long statusRedirection = 0L;
        //4开头的客户端报错  clientError状态码统计
        private Long statusClientError = 0L;
        //5开头的服务端报错 serverError状态码统计
        private Long statusServerError = 0L;
        //连接异常统计
        private Long statusConnectError = 0L;
        //超时异常统计
        private Long statusTimeoutError = 0L;
        //不可达异常统计
        private Long statusUnavailableError = 0L;
        //其他类型异常统计
        private Long statusOtherError = 0L;
        // 总调用时间，单位ms
        private Double sumDuration = 0D;
        // 平均调用时间，单位ms
        private Double avgDuration = 0D;
        //小于50ms的请求数
        private Long durationRange_50_ms = 0L;
        //>=50ms <100ms
        private Long durationRange_50_100_ms = 0L;
        //>=100ms <200ms
        private Long durationRange_100_200_ms = 0L;
        //>=200ms <300ms
        private Long durationRange_200_300_ms = 0L;
        //>=300ms <400ms
        private Long durationRange_300_400_ms = 0L;
        //>=400ms <500ms
        private Long durationRange_400_500_ms = 0L;
        //>=500ms <800ms
        private Long durationRange_500_800_ms = 0L;
        //>=800ms <1200ms
        private Long durationRange_800_1200_ms = 0L;
        //>=1200ms <1600ms
        private Long durationRange_1200_1600_ms = 0L;
        //>=1600ms <2000ms
        private Long durationRange_1600_2000_ms = 0L;
        //>=2000ms
        private Long durationRange_2000_ms = 0L;
        // 标签
        private HashMap<String, Object> tags = new HashMap<String, Object>();
        //最大时间 ms
        private Double max_ms = 0D;
        //最小时间 ms
        private Double min_ms = 0D;
        //成功数
        private Long success_count = 0L;
        //失败数
        private Long error_count = 0L;
        //每个时间区间的量
        private List<Long> boundaries = new ArrayList<>();
        //分位数
        private Map<String, Double> quantiles = new HashMap<>();
        //采样数据超过1000个时改用区间计算分位数
        private boolean useBoundariesForQuantile = false;
        //保存这个统计周期内的采样数据
        private List<Double> durationList = new ArrayList<>();


        /**
         * Only the identity fields set here are final; aggregate passes a timestamp in seconds
         * aligned to a minute boundary.
         */
        public AggregatedStat(InvocationStat.Category category, InvocationStat.Kind kind, Long timestamp) {
            this.category = category;
            this.kind = kind;
            this.timestamp = timestamp;
        }

        /*
         * category,kind,timestamp,tags相同且端点一致时视为同一聚合
         * */
        @Override
        public boolean equals(Object obj) {
            // Endpoints are compared only where both sides have them: both endpoints when all four
            // are present, otherwise remote alone if both have a remote, otherwise local alone if
            // both have a local. Two distinct stats lacking such a shared pair never compare
            // equal, so only the identity check on this line matches them and such samples stay
            // separate buckets. httpMethod, counters and durations play no part.
            if (obj == this) {
                return true;
            }
            if (obj instanceof AggregatedStat) {
                AggregatedStat stat = (AggregatedStat) obj;
                if (stat.category.equals(this.category) && stat.kind.equals(this.kind)
                        && stat.timestamp.equals(this.timestamp)) {
                    if (stat.tags.equals(this.tags)) {
                        if (stat.local != null && this.local != null && stat.remote != null && this.remote != null) {
                            return stat.local.equals(this.local) && stat.remote.equals(this.remote);
                        } else if (stat.remote != null && this.remote != null) {
                            return stat.remote.equals(this.remote);
                        } else if (stat.local != null && this.local != null) {
                            return stat.local.equals(this.local);
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /*
         * 设置上面equals里面的几个属性即可
         * **/
        @Override
        public int hashCode() {
            // Hashes every identity field including both endpoints and tags; a null endpoint
            // contributes a fixed value.
            return Objects.hash(category, kind, timestamp, local, remote, tags);
        }

        /**
         * Orders by timestamp only, ascending, so two different buckets in the same minute compare
         * as 0 although equals may be false.
         */
        @Override
        public int compareTo(AggregatedStat stat) {
            if (this.timestamp > stat.timestamp) {
                return 1;
            } else if (this.timestamp < stat.timestamp) {
                return -1;
            }
            return 0;
        }

        public InvocationStat.Category getCategory() {
            return category;
        }

        public InvocationStat.Kind getKind() {
            return kind;
        }

        public String getHttpMethod() {
            return httpMethod;
        }

        public void setHttpMethod(String httpMethod) {
            this.httpMethod = httpMethod;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public Long getPeriod() {
            return period;
        }

        public void setPeriod(Long period) {
            this.period = period;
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

        public Long getAmount() {
            return amount;
        }

        public void setAmount(Long amount) {
            this.amount = amount;
        }

        public Map<String, Long> getCode() {
            return code;
        }

        public void setCode(Map<String, Long> code) {
            this.code = code;
        }

        /**
         * Replaces any existing count for the code rather than adding to it; aggregate calls it
         * once per fresh stat, and summing across stats happens in merge.
         */
        public void addCode(String code, Long amount) {
            if (null == this.code) {
                this.code = new HashMap<String, Long>();
            }
            this.code.put(code, amount);
        }

        public Long getStatusInformational() {
            return statusInformational;
        }

        public void setStatusInformational(Long statusInformational) {
            this.statusInformational = statusInformational;
        }

        public Long getStatusSuccessful() {
            return statusSuccessful;
        }

        public void setStatusSuccessful(Long statusSuccessful) {
            this.statusSuccessful = statusSuccessful;
        }

        public Long getStatusRedirection() {
            return statusRedirection;
        }

        public void setStatusRedirection(Long statusRedirection) {
            this.statusRedirection = statusRedirection;
        }

        public Long getStatusClientError() {
            return statusClientError;
        }

        public void setStatusClientError(Long statusClientError) {
            this.statusClientError = statusClientError;
        }

        public Long getStatusServerError() {
            return statusServerError;
        }

        public void setStatusServerError(Long statusServerError) {
            this.statusServerError = statusServerError;
        }

        public Long getStatusConnectError() {
            return statusConnectError;
        }

        public void setStatusConnectError(Long statusConnectError) {
            this.statusConnectError = statusConnectError;
        }

        public Long getStatusTimeoutError() {
            return statusTimeoutError;
        }

        public void setStatusTimeoutError(Long statusTimeoutError) {
            this.statusTimeoutError = statusTimeoutError;
        }

        public Long getStatusUnavailableError() {
            return statusUnavailableError;
        }

        public void setStatusUnavailableError(Long statusUnavailableError) {
            this.statusUnavailableError = statusUnavailableError;
        }

        public Long getStatusOtherError() {
            return statusOtherError;
        }

        public void setStatusOtherError(Long statusOtherError) {
            this.statusOtherError = statusOtherError;
        }

        public Double getAvgDuration() {
            return avgDuration;
        }

        public void setAvgDuration(Double avgDuration) {
            this.avgDuration = avgDuration;
        }

        public Double getSumDuration() {
            return sumDuration;
        }

        public void setSumDuration(Double sumDuration) {
            this.sumDuration = sumDuration;
        }

        public Long getDurationRange_50_ms() {
            return durationRange_50_ms;
        }

        public void setDurationRange_50_ms(Long durationRange_50_ms) {
            this.durationRange_50_ms = durationRange_50_ms;
        }

        public Long getDurationRange_50_100_ms() {
            return durationRange_50_100_ms;
        }

        public void setDurationRange_50_100_ms(Long durationRange_50_100_ms) {
            this.durationRange_50_100_ms = durationRange_50_100_ms;
        }

        public Long getDurationRange_100_200_ms() {
            return durationRange_100_200_ms;
        }

        public void setDurationRange_100_200_ms(Long durationRange_100_200_ms) {
            this.durationRange_100_200_ms = durationRange_100_200_ms;
        }

        public Long getDurationRange_200_300_ms() {
            return durationRange_200_300_ms;
        }

        public void setDurationRange_200_300_ms(Long durationRange_200_300_ms) {
            this.durationRange_200_300_ms = durationRange_200_300_ms;
        }

        public Long getDurationRange_300_400_ms() {
            return durationRange_300_400_ms;
        }

        public void setDurationRange_300_400_ms(Long durationRange_300_400_ms) {
            this.durationRange_300_400_ms = durationRange_300_400_ms;
        }

        public Long getDurationRange_400_500_ms() {
            return durationRange_400_500_ms;
        }

        public void setDurationRange_400_500_ms(Long durationRange_400_500_ms) {
            this.durationRange_400_500_ms = durationRange_400_500_ms;
        }

        public Long getDurationRange_500_800_ms() {
            return durationRange_500_800_ms;
        }

        public void setDurationRange_500_800_ms(Long durationRange_500_800_ms) {
            this.durationRange_500_800_ms = durationRange_500_800_ms;
        }

        public Long getDurationRange_800_1200_ms() {
            return durationRange_800_1200_ms;
        }

        public void setDurationRange_800_1200_ms(Long durationRange_800_1200_ms) {
            this.durationRange_800_1200_ms = durationRange_800_1200_ms;
        }

        public Long getDurationRange_1200_1600_ms() {
            return durationRange_1200_1600_ms;
        }

        public void setDurationRange_1200_1600_ms(Long durationRange_1200_1600_ms) {
            this.durationRange_1200_1600_ms = durationRange_1200_1600_ms;
        }

        public Long getDurationRange_1600_2000_ms() {
            return durationRange_1600_2000_ms;
        }

        public void setDurationRange_1600_2000_ms(Long durationRange_1600_2000_ms) {
            this.durationRange_1600_2000_ms = durationRange_1600_2000_ms;
        }

        public Long getDurationRange_2000_ms() {
            return durationRange_2000_ms;
        }

        public void setDurationRange_2000_ms(Long durationRange_2000_ms) {
            this.durationRange_2000_ms = durationRange_2000_ms;
        }

        public HashMap<String, Object> getTags() {
            return tags;
        }

        public void setTags(HashMap<String, Object> tags) {
            this.tags = tags;
        }

        public Double getMax_ms() {
            return max_ms;
        }

        public void setMax_ms(Double max_ms) {
            this.max_ms = max_ms;
        }

        public Double getMin_ms() {
            return min_ms;
        }

        public void setMin_ms(Double min_ms) {
            this.min_ms = min_ms;
        }

        public Long getSuccess_count() {
            return success_count;
        }

        public void setSuccess_count(Long success_count) {
            this.success_count = success_count;
        }

        public Long getError_count() {
            return error_count;
        }

        public void setError_count(Long error_count) {
            this.error_count = error_count;
        }

        public List<Long> getBoundaries() {
            return boundaries;
        }

        public void setBoundaries(List<Long> boundaries) {
            this.boundaries = boundaries;
        }

        public Map<String, Double> getQuantiles() {
            return quantiles;
        }

        public void setQuantiles(Map<String, Double> quantiles) {
            this.quantiles = quantiles;
        }

        public boolean isUseBoundariesForQuantile() {
            return useBoundariesForQuantile;
        }

        public void setUseBoundariesForQuantile(boolean useBoundariesForQuantile) {
            this.useBoundariesForQuantile = useBoundariesForQuantile;
        }

        public List<Double> getDurationList() {
            return durationList;
        }

        public void setDurationList(List<Double> durationList) {
            this.durationList = durationList;
        }
    }
}
