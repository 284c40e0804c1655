package com.tencent.tsf.schedule.consts;

/**
 * <b>说明：</b>
 * <p>
 * 客户端服务常量
 *
 */
public interface TaskScheduleConst {
    /**
     * 最大工作线程数key
     */
    String MAX_WORKER_THREAD = "task.max.threads";

    /**
     * 核心线程数key
     */
    String CORE_THREADS_KEY = "task.core.threads";

    /**
     * 客户端配置工厂key
     */
    String TASK_FACTORY_CLASS_NAME = "task.factory.name";

    /**
     * 客户端配置工作线程池类型key
     */
    String TASK_WORK_THREAD_POOL_TYPE = "thread.pool.type";

    /**
     * 客户端配置失败处理机制key
     */
    String TASK_FAULT_TYPE = "task.fault.type";

}
