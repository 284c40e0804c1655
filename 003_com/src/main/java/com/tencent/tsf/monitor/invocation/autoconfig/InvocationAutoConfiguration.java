/*
 * Spring configuration that builds the invocation monitoring pipeline for web applications unless
 * spring.tsf.monitor.invocation.enabled is set to false. It creates a dedicated thread pool, the
 * singleton collection and aggregation, the starter that launches the aggregator on that pool, and
 * the reporter that reads the aggregation. The starter and the reporter share the same collection
 * and aggregation instances.
 */
package com.tencent.tsf.monitor.invocation.autoconfig;

import com.tencent.tsf.monitor.invocation.InvocationStatAggregation;
import com.tencent.tsf.monitor.invocation.InvocationStatCollection;
import com.tencent.tsf.monitor.invocation.aggregator.InvocationAggregationStarter;
import com.tencent.tsf.monitor.invocation.reporter.InvocationStatReporter;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/*
 * @Description 调用自动配置类
 */
@Configuration
@ConditionalOnProperty(value = "spring.tsf.monitor.invocation.enabled", matchIfMissing = true)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.ANY)
@EnableConfigurationProperties(InvocationProperties.class)
public class InvocationAutoConfiguration {

    // 构造调用情况聚合器线程池
    @Bean("tsfInvocationExecutor")
    public TaskExecutor tsfThreadPoolTaskExecutor() {
        // 初始化线程池
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // The aggregator task permanently holds one core thread. The other core threads remain for
        // any other work on this pool, and up to 10 threads in total are created only once the
        // 20-slot queue is full.
        executor.setCorePoolSize(5);
        executor.setMaxPoolSize(10);
        executor.setQueueCapacity(20);
        executor.setThreadNamePrefix("tsf-invocation-thread-");
        executor.initialize();
        return executor;
    }

    // 构造调用情况收集类
    @Bean
    public InvocationStatCollection invocationStatCollection() {
        return new InvocationStatCollection();
    }

    // 构造调用情况聚合类
    @Bean
    public InvocationStatAggregation invocationStatAggregation(InvocationProperties invocationProperties) {
        return new InvocationStatAggregation(invocationProperties);
    }

    // 构造多线程启动类
    @Bean
    @ConditionalOnBean({TaskExecutor.class, InvocationStatCollection.class, InvocationStatAggregation.class})
    public InvocationAggregationStarter invocationAggregationStarter(@Qualifier("tsfInvocationExecutor") TaskExecutor taskExecutor,
                                                                     InvocationStatCollection invocationStatCollection,
                                                                     InvocationStatAggregation invocationStatAggregation) {
        // The qualifier selects this configuration's pool even when the context holds other
        // TaskExecutor beans. Constructing the starter submits the aggregator, so creating this
        // bean starts aggregation.
        return new InvocationAggregationStarter(taskExecutor, invocationStatCollection, invocationStatAggregation);
    }

    // 构造定时将聚合信息上报类
    @Bean
    @ConditionalOnBean({InvocationStatAggregation.class})
    public InvocationStatReporter invocationStatReporter(InvocationStatAggregation invocationStatAggregation) {
        // The reporter only reads from the aggregation, and its per-minute schedule comes from the
        // annotations on the reporter class.
        return new InvocationStatReporter(invocationStatAggregation);
    }
}
