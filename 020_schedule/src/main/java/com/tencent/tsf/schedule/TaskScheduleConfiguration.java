/*
 * Auto-configuration that is active only when the property tct.enabled is literally "true". It
 * binds the tct-prefixed properties into TaskScheduleConfig and fills in any blank client group
 * id, instance id or token from Spring environment properties. It then hands the completed config
 * and the context to a TaskSchedulerBootstrap bean, whose init and destroy methods Spring calls at
 * startup and shutdown.
 */
package com.tencent.tsf.schedule;

import com.tencent.tsf.schedule.config.TaskScheduleClientConfig;
import com.tencent.tsf.schedule.config.TaskScheduleConfig;
import com.tencent.tsf.schedule.consts.TsfMetaVar;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * <b>说明：</b>
 * <p>
 * 客户端服务的 spring boot 配置自动装载入口
 *
 */
@Configuration
@ConditionalOnProperty(value = "tct.enabled", havingValue = "true")
@EnableConfigurationProperties({TaskScheduleConfig.class})
public class TaskScheduleConfiguration {
    private final TaskScheduleConfig taskScheduleConfig;

    private final ApplicationContext applicationContext;

    @Autowired
    public TaskScheduleConfiguration(TaskScheduleConfig taskScheduleConfig,
                                     ApplicationContext applicationContext) {
        this.taskScheduleConfig = taskScheduleConfig;
        this.applicationContext = applicationContext;
    }

    /**
     * client 事件监听
     *
     * @param context 上下文
     * @return taskSchedulerListener
     */
    @Bean(initMethod = "init", destroyMethod = "destroy")
    @ConditionalOnMissingBean
    public TaskSchedulerBootstrap taskSchedulerListener(ApplicationContext context) {
        // compensateConfig runs before the constructor, so the bootstrap only ever sees the
        // filled-in values; @ConditionalOnMissingBean lets an application-defined
        // TaskSchedulerBootstrap bean replace this one.
        return new TaskSchedulerBootstrap(compensateConfig(), context);
    }

    // Mutates the bound config bean in place and returns that same instance, not a copy.
    private TaskScheduleConfig compensateConfig() {
        TaskScheduleClientConfig clientConfig = taskScheduleConfig.getClient();

        // 用户未配置 client
        if (clientConfig == null) {
            clientConfig = new TaskScheduleClientConfig();
            // The setter is required because the lines below read the client back through
            // taskScheduleConfig.getClient() rather than the local variable.
            taskScheduleConfig.setClient(clientConfig);
        }

        Environment environment = applicationContext.getEnvironment();

        // isEmpty treats both null and "" as unset; if the environment key is also absent,
        // getProperty returns null and the field stays null.
        if (StringUtils.isEmpty(clientConfig.getGroupId())) {
            taskScheduleConfig.getClient().setGroupId(environment.getProperty(TsfMetaVar.GROUP_ID));
        }

        if (StringUtils.isEmpty(clientConfig.getInstanceId())) {
            taskScheduleConfig.getClient().setInstanceId(environment.getProperty(TsfMetaVar.INSTANCE_ID));
        }

        if (StringUtils.isEmpty(clientConfig.getToken())) {
            taskScheduleConfig.getClient().setToken(environment.getProperty(TsfMetaVar.ACL_TOKEN));
        }

        return taskScheduleConfig;
    }
}
