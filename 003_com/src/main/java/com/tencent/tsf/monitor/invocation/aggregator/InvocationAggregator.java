/*
 * Runs as a long-lived worker that moves stats from the collection into the aggregation. Each pass
 * uses the current time as the cutoff, drains the older stats, aggregates them and stores the
 * result. An empty batch makes it sleep 300 ms before the next pass. The same collection and
 * aggregation objects are shared with the producers and the reporter.
 */
package com.tencent.tsf.monitor.invocation.aggregator;

import com.tencent.tsf.monitor.invocation.InvocationStat;
import com.tencent.tsf.monitor.invocation.InvocationStatAggregation;
import com.tencent.tsf.monitor.invocation.InvocationStatCollection;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/*
 * @Description 调用情况聚合器，连接InvocationStatCollection和InvocationStatAggregation
 */
public class InvocationAggregator implements Runnable {

    // 日志类
    private static final Logger logger = LoggerFactory.getLogger(InvocationAggregator.class);
    // 收集类
    private final InvocationStatCollection collection;
    // 聚合类
    private final InvocationStatAggregation aggregation;

    /**
     * 构造函数
     * @param collection 收集类
     * @param aggregation 聚合类
     */
    public InvocationAggregator(InvocationStatCollection collection, InvocationStatAggregation aggregation) {
        this.collection = collection;
        this.aggregation = aggregation;
    }

    /**
     * Loops until the thread is interrupted. Each pass drains the stats begun before now, aggregates them
     * and hands the result to the aggregation.
     */
    public void run() {
        // Without both collaborators the task ends at once, which frees its executor thread, and
        // no aggregation happens.
        if (this.collection == null || this.aggregation == null) {
            logger.error("[TSF Monitor] AggregatorThread : Autowire component null");
            return;
        }
        // 从InvocationStatCollection取出数据后再进行聚合
        String currThreadName = Thread.currentThread().getName();
        logger.debug("[TSF Monitor] AggregatorThread : Thread starts with name [{}]", currThreadName);
        // 不停循环取出当前时间之前的原始调用信息
        while (true) {
            try {
                // 获取当前系统的ms时间戳
                Long maxTimestamp = System.currentTimeMillis();
                logger.debug("[TSF Monitor] AggregatorThread : [{}] Try get invocation stat from collection before ts(us) [{}]", currThreadName, maxTimestamp);
                // The drain removes the returned stats from the collection, so each stat is
                // aggregated only once across passes.
                List<InvocationStat> invocationStatList = this.collection.getInvocationStatListByMaxTimestamp(maxTimestamp);
                // 如果collection还没有数据就休眠0.3s然后继续get数据
                if (CollectionUtils.isEmpty(invocationStatList)) {
                    logger.debug("[TSF Monitor] AggregatorThread : [{}] No invocation stat from collection found", currThreadName);
                    try {
                        // Sleeping only when nothing was drained keeps the loop from spinning on
                        // an empty collection while letting busy periods run back to back.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        logger.error("[TSF Monitor] AggregatorThread : [{}] Interrupted while sleeping 300ms", currThreadName);
                        // The interrupt flag is restored before returning so the pool thread's
                        // status stays visible. Besides the null check, this is the only way out
                        // of the loop.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }
                // 如果collection有数据就进行聚合操作
                logger.debug("[TSF Monitor] AggregatorThread : [{}] Aggregate [{}] invocation stats with aggregator", currThreadName, invocationStatList.size());
                // 进行聚合
                List<InvocationStatAggregation.AggregatedStat> result = aggregation.aggregate(invocationStatList);
                // 把聚合结果结果放到aggregation中
                logger.debug("[TSF Monitor] AggregatorThread : [{}] Put [{}] aggregated stats into aggregation", currThreadName, result.size());
                aggregation.putAggregatedStats(result);
            } catch (Exception e) {
                // An exception in a pass is logged and the loop goes on, so one bad batch does not
                // stop aggregation. Stats already drained in that pass are not put back into the
                // collection.
                logger.error("[TSF Monitor] AggregatorThread : [{}] Exception occurring [{}]", currThreadName, e.getMessage());
                logger.debug("[TSF Monitor] AggregatorThread : [{}] Exception stack [{}]", currThreadName, e.getStackTrace());
            }
        }
    }
}
