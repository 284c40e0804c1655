/*
 * Builds one monitoring pipeline in static fields when the class loads and exposes its accessor
 * through the SPI factory interface. Static initializers run in textual order, so the collection
 * and aggregation must stay above the accessor, the aggregation starter and the reporter, which
 * are all built from them. The starter also receives a dedicated thread pool from getTaskExecutor.
 */
package com.tencent.tsf.atom.monitor.invocation;

import org.springframework.tsf.core.util.NamedThreadFactory;
import com.tencent.tsf.atom.common.util.ThreadPoolUtils;
import com.tencent.tsf.atom.monitor.StatAccessor;
import com.tencent.tsf.atom.monitor.StatAccessorFactory;
import com.tencent.tsf.atom.monitor.invocation.aggregator.InvocationAggregationStarter;
import com.tencent.tsf.atom.monitor.invocation.reporter.InvocationStatReporter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class InvocationStatAccessorFactory implements StatAccessorFactory {
    /**
     * 监控收集器
     */
    private static InvocationStatCollection invocationStatCollection = new InvocationStatCollection();
    /**
     * 监控聚合器
     */
    private static InvocationStatAggregation invocationStatAggregation = new InvocationStatAggregation();
    /**
     * 监控访问入口
     */
    private static InvocationStatAccessor invocationStatAccessor = new
            InvocationStatAccessor(invocationStatCollection);

    /**
     * 监控聚合器启动器
     */
    private static InvocationAggregationStarter invocationAggregationStarter = new
            InvocationAggregationStarter(getTaskExecutor(),
            invocationStatCollection, invocationStatAggregation);
    /**
     * 监控上报器
     */
    private static InvocationStatReporter invocationStatReporter = new
            InvocationStatReporter(invocationStatAggregation);

    /**
     * 获取线程池
     */
    private static ThreadPoolExecutor getTaskExecutor(){
        // The LinkedBlockingQueue holds at most 20 pending tasks, and the thread factory names its
        // threads from "Atom-RPC-Monitor".
        ThreadPoolExecutor tsfRpcMonitorPoolExecutor = ThreadPoolUtils.newCachedThreadPool(5, 10,
                new LinkedBlockingQueue<Runnable>(20), new NamedThreadFactory("Atom-RPC-Monitor",
                        true));
        return tsfRpcMonitorPoolExecutor;
    }

    public String getType() {
        return "invocation";
    }

    @Override
    public StatAccessor getStatAccessor() {
        // Every factory instance returns the same static accessor, so all callers feed one shared
        // collection.
        return invocationStatAccessor;
    }
}
