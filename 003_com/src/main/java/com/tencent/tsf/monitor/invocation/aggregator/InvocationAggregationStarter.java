/*
 * Starts aggregation as a side effect of construction. The constructor wires the shared collection
 * and aggregation into InvocationAggregator tasks and submits each task to the executor at once.
 * Building this bean is therefore what begins draining the collection.
 */
package com.tencent.tsf.monitor.invocation.aggregator;

import com.tencent.tsf.monitor.invocation.InvocationStatAggregation;
import com.tencent.tsf.monitor.invocation.InvocationStatCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;

/*
 * @Description 启动多个调用情况聚合器线程
 */
public class InvocationAggregationStarter {

    // 日志类
    private static final Logger logger = LoggerFactory.getLogger(InvocationAggregationStarter.class);

    // 聚合器线程数量
    private static final int AGGREGATE_NUM = 1;
    // 设置聚合器线程池
    private TaskExecutor taskExecutor;
    // 收集类
    InvocationStatCollection collection;
    // 聚合类
    InvocationStatAggregation aggregation;

    /**
     * 构造函数
     * @param taskExecutor 线程池
     * @param collection 收集类
     * @param aggregation 聚合类
     */
    public InvocationAggregationStarter(TaskExecutor taskExecutor,
                                        InvocationStatCollection collection,
                                        InvocationStatAggregation aggregation) {
        this.taskExecutor = taskExecutor;
        this.collection = collection;
        this.aggregation = aggregation;
        // 连接collection的生产者consumer和连接aggregation的消费者producer
        for (int i = 0; i < AGGREGATE_NUM; ++i) {
            InvocationAggregator aggregator = new InvocationAggregator(collection, aggregation);
            taskExecutor.execute(aggregator);
            logger.debug("[TSF Monitor] Invocation Aggregation Starter : Invocation aggregators number [{}] started", i);
        }
        logger.debug("[TSF Monitor] Invocation Aggregation Starter : Invocation aggregators all started");
    }
}
