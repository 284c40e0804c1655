/*
 * Turns the Spring-bound configuration into a ClientConfig for the worker-side TaskScheduleClient,
 * starting the client in init and stopping it in destroy. init copies identity and server address,
 * then copies the free-form string properties into an attribute map. Three helpers read optional
 * keys from that same properties map to set the task factory, the thread pool size and type, and
 * the fault type before the client is started. Once init has set the start flag, further init
 * calls do nothing until destroy clears it.
 */
package com.tencent.tsf.schedule;

import com.tencent.cloud.task.core.consts.FaultType;
import com.tencent.cloud.task.core.consts.ThreadPoolType;
import com.tencent.cloud.task.worker.TaskScheduleClient;
import com.tencent.cloud.task.worker.config.ClientConfig;
import com.tencent.cloud.task.worker.spi.ExecutableTaskFactory;
import com.tencent.tsf.schedule.config.TaskScheduleClientConfig;
import com.tencent.tsf.schedule.config.TaskScheduleConfig;
import com.tencent.tsf.schedule.config.TaskScheduleServerConfig;
import com.tencent.tsf.schedule.consts.TaskScheduleConst;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * client 事件监听
 *
 */
public class TaskSchedulerBootstrap {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * 是否启动
     */
    private final AtomicBoolean start = new AtomicBoolean(false);

    /**
     * 配置 class
     */
    private final TaskScheduleConfig taskScheduleConfig;
    /**
     * spring context
     */
    private final ApplicationContext context;

    /**
     * @param taskScheduleConfig 配置 class
     * @param context    spring context
     */
    TaskSchedulerBootstrap(TaskScheduleConfig taskScheduleConfig, ApplicationContext context) {
        this.taskScheduleConfig = taskScheduleConfig;
        this.context = context;
    }

    /**
     * 初始化并启动任务调度客户端
     */
    public void init() {
        TaskScheduleClientConfig scheduleClientConfig = taskScheduleConfig.getClient();
        TaskScheduleServerConfig scheduleServerConfig = taskScheduleConfig.getServer();

        // The flag is set before the client starts, so if startup throws it stays true and a retry
        // of init is skipped.
        if (start.compareAndSet(false, true)) {
            ClientConfig clientConfig = new ClientConfig();
            clientConfig.setGroupId(scheduleClientConfig.getGroupId());
            clientConfig.setToken(scheduleClientConfig.getToken());
            // The configured instance id is passed to the client as its device id.
            clientConfig.setDeviceId(scheduleClientConfig.getInstanceId());

            clientConfig.setServerIp(scheduleServerConfig.getHost());
            clientConfig.setServerPort(scheduleServerConfig.getPort());

            // Values are widened to Object because ClientConfig takes a Map<String, Object>; null
            // properties yield an empty attribute map.
            Map<String, Object> attributes = new HashMap<>();
            if (scheduleClientConfig.getProperties() != null) {
                for (Map.Entry<String, String> entry : scheduleClientConfig.getProperties().entrySet()) {
                    attributes.put(entry.getKey(), entry.getValue());
                }
            }
            clientConfig.setAttributes(attributes);

            //创建任务工厂
            buildFactory(clientConfig, scheduleClientConfig, context);

            //配置线程池
            buildThreadPool(clientConfig, scheduleClientConfig);

            //配置失败处理机制
            buildFailFault(clientConfig, scheduleClientConfig);

            // Any failure is logged with its message only and rethrown as IllegalStateException,
            // which makes the Spring bean initialisation fail.
            try {
                TaskScheduleClient.init(clientConfig);
            } catch (Throwable t) {
                LOG.error("task schedule client start failed, {}", t.getMessage());
                throw new IllegalStateException(t);
            }
        }
    }

    public void destroy() {
        // stop is called even if init never started the client; clearing the flag afterwards lets
        // a later init start it again.
        TaskScheduleClient.stop();
        start.compareAndSet(true, false);
    }

    /**
     * The property value is tried first as a class name loaded through the context class loader.
     * If that class implements ExecutableTaskFactory, the single bean of that type is used.
     * Otherwise, or on any error, the value is tried as a bean name. If both fail, no factory is
     * set and only log lines are written.
     */
    private void buildFactory(ClientConfig clientConfig, TaskScheduleClientConfig scheduleClientConfig,
                              ApplicationContext context) {
        Map<String, String> configProperties = scheduleClientConfig.getProperties();
        if (configProperties == null) {
            return;
        }

        String taskFactoryName = configProperties.get(TaskScheduleConst.TASK_FACTORY_CLASS_NAME);

        // 没配置工厂类名
        if (null == taskFactoryName || taskFactoryName.trim().length() == 0) {
            return;
        }

        try {
            //尝试通过反射获取工厂类
            Class<?> factoryClz = Class.forName(taskFactoryName, true, context.getClassLoader());
            // A class that loads but does not implement ExecutableTaskFactory falls through to the
            // bean-name lookup below.
            if (ExecutableTaskFactory.class.isAssignableFrom(factoryClz)) {
                // getBean by type throws when there is no bean or more than one; the Throwable
                // catch sends that case to the bean-name lookup.
                ExecutableTaskFactory factory = (ExecutableTaskFactory) context.getBean(factoryClz);
                clientConfig.setFactory(factory);
                LOG.info("create task factory in spring context success, className: {}", taskFactoryName);
                return;
            }
        } catch (Throwable t) {
            LOG.warn("try to initialize task generator by factory className failed: {}", taskFactoryName);
            if (LOG.isDebugEnabled()) {
                LOG.debug(t.getMessage());
            }
        }

        //尝试通过factoryName获取工厂类
        try {
            // Example: value "myFactory" fails Class.forName with a warning, then the bean named
            // myFactory is fetched, provided it is an ExecutableTaskFactory.
            ExecutableTaskFactory factory = context.getBean(taskFactoryName, ExecutableTaskFactory.class);
            clientConfig.setFactory(factory);
            LOG.info("create task factory in spring context success: beanName: {}", taskFactoryName);
        } catch (BeansException beansException) {
            LOG.info("create task factory in spring context failed.");
            if (LOG.isDebugEnabled()) {
                LOG.debug(beansException.getMessage());
            }
        }
    }

    private void buildThreadPool(ClientConfig clientConfig, TaskScheduleClientConfig scheduleClientConfig) {
        Map<String, String> configProperties = scheduleClientConfig.getProperties();
        // An empty map replaces null so that the pool-type lookup below still runs.
        if (configProperties == null) {
            configProperties = new HashMap<>();
        }
        String workThread = configProperties.get(TaskScheduleConst.MAX_WORKER_THREAD);
        if (null != workThread) {
            try {
                int maxThreadPoolNum = Integer.parseInt(workThread);
                // Example: "16" sets 16 worker threads, "0" or "-5" is ignored silently, and "abc"
                // raises NumberFormatException, which is caught and logged as a warning.
                if (maxThreadPoolNum > 0) {
                    clientConfig.setTaskWorkerThread(maxThreadPoolNum);
                }
            } catch (Throwable t) {
                LOG.warn("config {} value {} is invalid. default value is {}", TaskScheduleConst.MAX_WORKER_THREAD
                        , workThread, 200);
            }
        }

        String poolType = configProperties.get(TaskScheduleConst.TASK_WORK_THREAD_POOL_TYPE);
        ThreadPoolType threadPoolType = ThreadPoolType.getPoolType(poolType);
        // The pool type is changed only when getPoolType recognises the value, which is null if
        // the key is absent.
        if (threadPoolType != null) {
            clientConfig.setPoolType(threadPoolType);
        }
    }

    private void buildFailFault(ClientConfig clientConfig, TaskScheduleClientConfig scheduleClientConfig) {
        Map<String, String> configProperties = scheduleClientConfig.getProperties();
        if (configProperties == null) {
            return;
        }
        String faultType = configProperties.get(TaskScheduleConst.TASK_FAULT_TYPE);
        if (null == faultType) {
            return;
        }
        // An unrecognised value returns null from getFaultType and leaves the client's fault type
        // unchanged.
        FaultType type = FaultType.getFaultType(faultType);
        if (type != null) {
            clientConfig.setFaultType(type);
        }
    }
}
