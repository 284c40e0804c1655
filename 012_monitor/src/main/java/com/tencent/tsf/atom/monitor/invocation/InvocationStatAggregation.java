/*
 * Turns raw Stat records into per-minute AggregatedStat buckets and holds them until they are
 * drained for reporting. aggregate floors each record's begin value to a 60-second boundary and
 * builds a one-call bucket with status and latency counters. Within the same batch it merges
 * buckets that equals treats as the same key. putAggregatedStats folds such batches into the
 * shared aggregatedStats list, dropping any bucket at or before timestampThreshold.
 * getAggregatedStatListByTimestamp removes and returns every bucket up to a given timestamp and
 * raises the threshold to it, so later arrivals for those minutes are discarded. The two list
 * methods are synchronized on the instance, while aggregate works only on a local list.
 */
package com.tencent.tsf.atom.monitor.invocation;

import com.tencent.tsf.femas.common.util.CollectionUtil;
import com.tencent.tsf.atom.monitor.Endpoint;
import com.tencent.tsf.atom.monitor.Stat;
import com.tencent.tsf.atom.monitor.invocation.util.HttpStatusUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 接口调用统计信息的聚合
 *
 */
public class InvocationStatAggregation {

    //用于存储聚合后的统计信息
    private List<AggregatedStat> aggregatedStats;

    //已上报的聚合后的统计信息的时间戳阈值
    //下一次上报中小于等于该时间戳的统计信息，均直接丢弃
    private Long timestampThreshold;

    /**
     * The threshold starts at 0, so until the first drain every bucket with a positive timestamp
     * is accepted.
     */
    public InvocationStatAggregation() {
        aggregatedStats = new ArrayList<>();
        timestampThreshold = 0L;
    }

    /**
     * 添加聚合后的接口调用统计信息
     *
     * @param aggregatedStatsToMerge 需要添加的聚合后的统计信息列表
     */
    public synchronized void putAggregatedStats(List<AggregatedStat> aggregatedStatsToMerge) {
        // A null or empty batch changes nothing and leaves the threshold untouched.
        if (CollectionUtil.isEmpty(aggregatedStatsToMerge)) {
            return;
        }

        for (AggregatedStat aggregatedStatToMerge : aggregatedStatsToMerge) {
            // Buckets at or before the last drained timestamp are dropped silently: after a drain
            // at 120, a bucket stamped 120 is discarded and one stamped 180 is kept.
            if (aggregatedStatToMerge.timestamp > timestampThreshold) {
                // indexOf is a linear scan that uses AggregatedStat.equals, so the lookup key is
                // category, kind, timestamp and whichever endpoints both sides have.
                int index = aggregatedStats.indexOf(aggregatedStatToMerge);
                if (index >= 0) {
                    //在统计列表中已存在该统计信息, 进行聚合
                    AggregatedStat aggregatedStat = aggregatedStats.get(index);
                    // merge adds the incoming counts into the element that is already in the list
                    // and returns that same object, so the list reflects the merge.
                    aggregatedStat = merge(aggregatedStat, aggregatedStatToMerge);
                } else {
                    // The incoming object itself is stored, not a copy, so later merges into it
                    // also change the caller's instance.
                    aggregatedStats.add(aggregatedStatToMerge);
                }
            }
        }
    }

    /**
     * 从统计信息列表中获取小于等于指定时间戳的所有统计信息, 并从列表中删除
     *
     * @param timestamp 指定的时间戳
     * @return 返回小于等于指定时间戳的所有统计信息
     */
    public synchronized List<AggregatedStat> getAggregatedStatListByTimestamp(Long timestamp) {
        // The result is an empty list, never null, when nothing qualifies or the buffer is empty.
        List<AggregatedStat> resultList = new ArrayList<>();
        if (!CollectionUtil.isEmpty(aggregatedStats)) {
            //按时间戳降序排序
            Collections.sort(aggregatedStats, new Comparator<AggregatedStat>() {
                // Sorts newest first so the oldest buckets sit at the tail, where they can be
                // removed from the end without shifting the remaining elements.
                @Override
                public int compare(AggregatedStat o1, AggregatedStat o2) {
                    if (o1.timestamp < o2.timestamp) {
                        return 1;
                    } else if (o1.timestamp > o2.timestamp) {
                        return -1;
                    }
                    return 0;
                }
            });

            //a.将时间戳<=timestamp的所有统计信息放入结果列表中
            //b.从统计信息列表中删除这些统计信息
            for (int i = aggregatedStats.size() - 1; i >= 0; i--) {
                // Walks from the oldest bucket toward newer ones and takes each bucket whose
                // timestamp is at or before the cut-off, so the result comes out oldest first. The
                // cut-off must not be null, because unboxing a null Long throws
                // NullPointerException.
                if (timestamp >= aggregatedStats.get(i).getTimestamp()) {
                    resultList.add(aggregatedStats.get(i));
                    aggregatedStats.remove(i);
                } else {
                    // Because the list is sorted, the first bucket newer than the cut-off means
                    // every remaining bucket is newer too.
                    break;
                }
            }
        }
        // The threshold is raised even when nothing was drained, which makes putAggregatedStats
        // reject any later bucket at or before this timestamp.
        timestampThreshold = timestamp;
        return resultList;
    }

    /**
     * 将接口调用的一批统计信息聚合
     *
     * @param invocationStats 接口调用的统计信息(聚合前)
     * @return 返回接口调用的聚合后的统计信息
     */
    public List<AggregatedStat> aggregate(List<Stat> invocationStats) {
        // Returns null rather than an empty list for null or empty input. putAggregatedStats
        // accepts that null and ignores it.
        if (CollectionUtil.isEmpty(invocationStats)) {
            return null;
        }

        List<AggregatedStat> resultList = new ArrayList<>();
        for (Stat invocationStat : invocationStats) {
            //将接口调用的统计信息聚合成1分钟为周期
            Long timestampSec = invocationStat.getBegin() / 1000L;
            // Floors to the start of the minute, e.g. a begin of 125500 gives 125 and then 120, so
            // all records from 120 to 179 share one bucket.
            Long timestampMin = timestampSec - (timestampSec % 60L);
            AggregatedStat aggregatedStat = new AggregatedStat(invocationStat.getCategory(), invocationStat.getKind(),
                    timestampMin);
            aggregatedStat.setLocal(invocationStat.getLocal());
            aggregatedStat.setRemote(invocationStat.getRemote());
            // Each record starts as a bucket for exactly one call, so merging buckets adds up
            // plain counts.
            aggregatedStat.setAmount(1L);
            // The code map entry is what merge later reads to rebuild the status counters, so it
            // must match the status counter that is set below.
            aggregatedStat.addCode(invocationStat.getStatusCode(), 1L);

            //按状态码的分类统计
            String statusSerial = HttpStatusUtils.httpStatusSerial(invocationStat.getStatusCode());
            // Exactly one status counter is set to 1. Any class label that is not listed falls
            // into statusOtherError.
            switch (statusSerial) {
                case "INFORMATIONAL": {
                    aggregatedStat.setStatusInformational(1L);
                    break;
                }
                case "SUCCESSFUL": {
                    aggregatedStat.setStatusSuccessful(1L);
                    break;
                }
                case "REDIRECTION": {
                    aggregatedStat.setStatusRedirection(1L);
                    break;
                }
                case "CLIENT_ERROR": {
                    aggregatedStat.setStatusClientError(1L);
                    break;
                }
                case "SERVER_ERROR": {
                    aggregatedStat.setStatusServerError(1L);
                    break;
                }
                case "connect_error": {
                    aggregatedStat.setStatusConnectError(1L);
                    break;
                }
                case "timeout_error": {
                    aggregatedStat.setStatusTimeoutError(1L);
                    break;
                }
                case "unavailable_error": {
                    aggregatedStat.setStatusUnavailableError(1L);
                    break;
                }
                default: {
                    aggregatedStat.setStatusOtherError(1L);
                    break;
                }
            }
            // The raw duration is divided by 1000 and rounded to two decimals, e.g. 123456 becomes
            // 123.46. The same value starts both the average and the sum.
            Double duration = saveDecimal(invocationStat.getDuration().longValue() / 1000.0);
            aggregatedStat.setAvgDuration(duration);
            aggregatedStat.setSumDuration(duration);
            //接口请求耗时(毫秒)，分段统计
            if (duration < 50.0) {
                // Bucket bounds include the lower edge and exclude the upper edge: 49.99 lands
                // here, exactly 50.0 goes to the 50–100 bucket, and 2000.0 goes to the open-ended
                // bucket.
                aggregatedStat.setDurationRange_50_ms(1L);
            } else if (duration < 100.0) {
                aggregatedStat.setDurationRange_50_100_ms(1L);
            } else if (duration < 200.0) {
                aggregatedStat.setDurationRange_100_200_ms(1L);
            } else if (duration < 300.0) {
                aggregatedStat.setDurationRange_200_300_ms(1L);
            } else if (duration < 400.0) {
                aggregatedStat.setDurationRange_300_400_ms(1L);
            } else if (duration < 500.0) {
                aggregatedStat.setDurationRange_400_500_ms(1L);
            } else if (duration < 800.0) {
                aggregatedStat.setDurationRange_500_800_ms(1L);
            } else if (duration < 1200.0) {
                aggregatedStat.setDurationRange_800_1200_ms(1L);
            } else if (duration < 1600.0) {
                aggregatedStat.setDurationRange_1200_1600_ms(1L);
            } else if (duration < 2000.0) {
                aggregatedStat.setDurationRange_1600_2000_ms(1L);
            } else {
                aggregatedStat.setDurationRange_2000_ms(1L);
            }

            //在同一批次中的聚合
            int index = resultList.indexOf(aggregatedStat);
            // A key not yet seen in this batch keeps its own object. Otherwise the new record is
            // folded into the earlier bucket and then discarded.
            if (index < 0) {
                resultList.add(aggregatedStat);
                continue;
            }
            AggregatedStat existsAggregatedStat = resultList.get(index);
            // merge mutates the bucket held in resultList, so the return value is not needed here.
            merge(existsAggregatedStat, aggregatedStat);
        }

        return resultList;
    }

    /**
     * 合并两个接口调用的统计信息
     *
     * @param stat1 被合并入的统计信息
     * @param stat2 需要合并的统计信息
     * @return 返回合并后的接口调用的统计信息
     */
    private static AggregatedStat merge(AggregatedStat stat1, AggregatedStat stat2) {
        //记录stat1 的调用次数, 用于计算平均耗时
        Long amount = stat1.amount;

        //更新stat1 的调用次数
        stat1.amount = stat1.amount + stat2.amount;

        //其它的统计信息更新
        for (Map.Entry<String, Long> entry : stat2.code.entrySet()) {
            //统计指定Code出现的结果
            String key = entry.getKey();
            // Codes are summed per key, e.g. an existing 200→3 merged with 200→2 gives 200→5, and
            // a code new to stat1 is copied over as is.
            if (stat1.code.containsKey(key)) {
                stat1.code.put(key, stat1.code.get(key) + stat2.code.get(key));
            } else {
                stat1.code.put(key, stat2.code.get(key));
            }
            // The class counters of stat1 are rebuilt from stat2's code entries, not from stat2's
            // own status fields. This keeps them equal to the code map only while both go through
            // the same HttpStatusUtils classification.
            String statusSerial = HttpStatusUtils.httpStatusSerial(key);
            switch (statusSerial) {
                case "INFORMATIONAL": {
                    stat1.statusInformational = stat1.statusInformational + entry.getValue();
                    break;
                }
                case "SUCCESSFUL": {
                    stat1.statusSuccessful = stat1.statusSuccessful + entry.getValue();
                    break;
                }
                case "REDIRECTION": {
                    stat1.statusRedirection = stat1.statusRedirection + entry.getValue();
                    break;
                }
                case "CLIENT_ERROR": {
                    stat1.statusClientError = stat1.statusClientError + entry.getValue();
                    break;
                }
                case "SERVER_ERROR": {
                    stat1.statusServerError = stat1.statusServerError + entry.getValue();
                    break;
                }
                case "connect_error": {
                    stat1.statusConnectError = stat1.statusConnectError + entry.getValue();
                    break;
                }
                case "timeout_error": {
                    stat1.statusTimeoutError = stat1.statusTimeoutError + entry.getValue();
                    break;
                }
                case "unavailable_error": {
                    stat1.statusUnavailableError = stat1.statusUnavailableError + entry.getValue();
                    break;
                }
                default: {
                    stat1.statusOtherError = stat1.statusOtherError + entry.getValue();
                    break;
                }
            }
        }

        //按调用次数加权计算平均耗时
        stat1.avgDuration = saveDecimal((stat1.avgDuration * amount.longValue()
                + stat2.avgDuration * stat2.amount.longValue()) / (amount + stat2.amount));
        // The average above is a count-weighted mean that uses stat1's amount from before the
        // update, e.g. 2 calls at 10 plus 1 call at 40 gives (20+40)/3 = 20. The sum is simply
        // added.
        stat1.sumDuration = stat1.sumDuration + stat2.sumDuration;
        //Duration range统计
        stat1.durationRange_50_ms = stat1.durationRange_50_ms + stat2.durationRange_50_ms;
        // Bucket counts add field by field. period, local and remote stay as they were in stat1.
        stat1.durationRange_50_100_ms = stat1.durationRange_50_100_ms + stat2.durationRange_50_100_ms;
        stat1.durationRange_100_200_ms = stat1.durationRange_100_200_ms + stat2.durationRange_100_200_ms;
        stat1.durationRange_200_300_ms = stat1.durationRange_200_300_ms + stat2.durationRange_200_300_ms;
        stat1.durationRange_300_400_ms = stat1.durationRange_300_400_ms + stat2.durationRange_300_400_ms;
        stat1.durationRange_400_500_ms = stat1.durationRange_400_500_ms + stat2.durationRange_400_500_ms;
        stat1.durationRange_500_800_ms = stat1.durationRange_500_800_ms + stat2.durationRange_500_800_ms;
        stat1.durationRange_800_1200_ms = stat1.durationRange_800_1200_ms + stat2.durationRange_800_1200_ms;
        stat1.durationRange_1200_1600_ms = stat1.durationRange_1200_1600_ms + stat2.durationRange_1200_1600_ms;
        stat1.durationRange_1600_2000_ms = stat1.durationRange_1600_2000_ms + stat2.durationRange_1600_2000_ms;
        stat1.durationRange_2000_ms = stat1.durationRange_2000_ms + stat2.durationRange_2000_ms;

        // Returns stat1 itself, and callers rely on that in-place update.
        return stat1;
    }


    /**
     * 储存两位小数
     */
    private static Double saveDecimal(Double data) {
        // Locale.ROOT fixes '.' as the decimal separator, so Double.valueOf can parse the text in
        // any default locale. "#.##" drops trailing zeros and rounds half-even by default, e.g.
        // 1.005 is not pushed up as a decimal string would suggest, and 2.5 stays 2.5.
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // The value goes through text and back, so the stored double is the nearest double to the
        // two-decimal string.
        return Double.valueOf(df.format(data));
    }

    /**
     * 聚合后的接口调用统计信息
     */
    public class AggregatedStat implements Comparable<AggregatedStat> {
        //统计类型
        private final Stat.Category category;
        //服务类型
        private final Stat.Kind kind;
        //统计的时间戳(秒), 代表某个周期元素的数据
        private final Long timestamp;
        //统计的时间周期, 单位:秒
        private Long period;
        //本端的服务实例信息
        private Endpoint local;
        //对端的服务实例信息
        private Endpoint remote;

        //接口调用总次数
        private Long amount;
        //接口调用结果的状态码分布，K=Code，V=出现次数
        private Map<String, Long> code;

        //接口调用结果的状态码分布，按Code的分类统计
        private Long statusInformational;
        /**
         * aggregate and merge keep the sum of these class counters equal to the sum of the code
         * map counts and to amount.
         */
        private Long statusSuccessful;
        private Long statusRedirection;
        private Long statusClientError;
        private Long statusServerError;
        private Long statusConnectError;
        private Long statusTimeoutError;
        private Long statusUnavailableError;
        private Long statusOtherError;

        //接口调用耗时总和（ms）
        private Double sumDuration;
        //接口调用平均耗时（ms）
        private Double avgDuration;
        //接口请求耗时(毫秒)，分段统计
        private Long durationRange_50_ms;
        private Long durationRange_50_100_ms;
        private Long durationRange_100_200_ms;
        private Long durationRange_200_300_ms;
        private Long durationRange_300_400_ms;
        private Long durationRange_400_500_ms;
        private Long durationRange_500_800_ms;
        private Long durationRange_800_1200_ms;
        private Long durationRange_1200_1600_ms;
        private Long durationRange_1600_2000_ms;
        /**
         * Open-ended bucket for durations of 2000 ms and above.
         */
        private Long durationRange_2000_ms;

        /**
         * 初始化聚合后的统计信息
         *
         * @param category  统计类型
         * @param kind      服务类型
         * @param timestamp 统计的时间戳
         */
        public AggregatedStat(Stat.Category category, Stat.Kind kind, Long timestamp) {
            // Sixty seconds matches the minute flooring in aggregate. Every counter starts at zero
            // so that merging into a fresh bucket is purely additive.
            this.period = 60L;
            this.local = null;
            this.remote = null;
            this.amount = 0L;
            this.code = new HashMap<>();
            this.statusInformational = 0L;
            this.statusSuccessful = 0L;
            this.statusRedirection = 0L;
            this.statusClientError = 0L;
            this.statusServerError = 0L;
            this.statusConnectError = 0L;
            this.statusTimeoutError = 0L;
            this.statusUnavailableError = 0L;
            this.statusOtherError = 0L;
            this.sumDuration = 0.0;
            this.avgDuration = 0.0;
            this.durationRange_50_ms = 0L;
            this.durationRange_50_100_ms = 0L;
            this.durationRange_100_200_ms = 0L;
            this.durationRange_200_300_ms = 0L;
            this.durationRange_300_400_ms = 0L;
            this.durationRange_400_500_ms = 0L;
            this.durationRange_500_800_ms = 0L;
            this.durationRange_800_1200_ms = 0L;
            this.durationRange_1200_1600_ms = 0L;
            this.durationRange_1600_2000_ms = 0L;
            this.durationRange_2000_ms = 0L;

            // category, kind and timestamp are final because equals uses them as the identity of
            // the bucket.
            this.category = category;
            this.kind = kind;
            this.timestamp = timestamp;
        }

        /**
         * 重载compareTo
         * 比较两个AggregatedStat实例, 按时间戳升序排序
         *
         * @param stat 另一个实例
         */
        @Override
        public int compareTo(AggregatedStat stat) {
            // Orders by timestamp only, so buckets of different category or kind can compare as 0
            // here even though equals returns false for them.
            if (this.timestamp > stat.timestamp) {
                return 1;
            } else if (this.timestamp < stat.timestamp) {
                return -1;
            }
            return 0;
        }

        /**
         * 重载equals方法
         * 比较两个AggregatedStat实例，以统计类型、服务类型、时间戳和客户端/服务端的实例信息作为键值。
         */
        @Override
        public boolean equals(Object obj) {
            // The same instance is always equal, even when it has no endpoints, which the endpoint
            // rules below would otherwise reject.
            if (obj == this) {
                return true;
            }

            if (obj instanceof AggregatedStat) {
                AggregatedStat stat = (AggregatedStat) obj;
                // Calls equals on the other bucket's category, kind and timestamp, so those must
                // be non-null.
                if (!stat.category.equals(this.category) ||
                        !stat.kind.equals(this.kind) ||
                        !stat.timestamp.equals(this.timestamp)) {
                    return false;
                }

                // When all four endpoints are set, both pairs must match. Otherwise only the side
                // set on both is compared, e.g. two buckets with equal remotes where one lacks a
                // local are equal. If neither side is set on both, the buckets are never equal, so
                // records without endpoints are never merged.
                if (stat.local != null && this.local != null &&
                        stat.remote != null && this.remote != null) {
                    return stat.local.equals(this.local) && stat.remote.equals(this.remote);
                } else if (stat.remote != null && this.remote != null) {
                    return stat.remote.equals(this.remote);
                } else if (stat.local != null && this.local != null) {
                    return stat.local.equals(this.local);
                } else {
                    return false;
                }
            }
            return false;
        }


        /////////////////////////Getters and Setters/////////////////////////

        public Stat.Category getCategory() {
            return category;
        }

        public Stat.Kind getKind() {
            return kind;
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

        public Long getAmount() {
            return amount;
        }

        public void setAmount(Long amount) {
            this.amount = amount;
        }

        /**
         * Returns the live map, so changes made through it affect this bucket directly.
         */
        public Map<String, Long> getCode() {
            return code;
        }

        public void setCode(Map<String, Long> code) {
            this.code = code;
        }

        /**
         * Replaces, not adds: a second call with the same code overwrites the earlier count, and
         * summing is left to merge.
         */
        public void addCode(String code, Long amount) {
            // Recreates the map if setCode(null) cleared it earlier.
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
    }
}
