/*
 * Routes every TSF-scheduled task onto a ten-thread scheduled pool whose worker threads are named
 * from "schedule". After each task the pool clears the core and cross context holders, so state
 * set by one task is not carried into the next task that reuses the same pooled thread.
 */
package com.tencent.tsf.core.config;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.context.TsfCrossContextHolder;
import org.springframework.tsf.core.scheduling.TsfSchedulingConfigurer;
import org.springframework.tsf.core.util.NamedThreadFactory;

@Configuration
@EnableTsfScheduling
public class TsfScheduleConfiguration implements TsfSchedulingConfigurer {

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.setScheduler(tsfTaskExecutor());
    }

    /**
     * create tsf task executor
     *
     * @return tsf task executor
     */
    public ScheduledExecutorService tsfTaskExecutor() {
        // Core pool size is 10, so at most ten scheduled tasks run at the same time and any others
        // wait for a free thread.
        return new ScheduledThreadPoolExecutor(10,
                new NamedThreadFactory("schedule")) {

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                // afterExecute runs on the worker thread that ran the task, which is why clearing
                // the holders here reaches that task's own thread.
                TsfCoreContextHolder.remove();
                TsfCrossContextHolder.remove();
            }
        };
    }
}
