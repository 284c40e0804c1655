package com.tencent.tsf.consul.config.watch;

import org.springframework.boot.context.event.ApplicationReadyEvent;

/**
 * @description Consul配置更新事件监听器接口
 */
public interface IConsulRefreshEventListener {

    /**
     * listen the springboot event of ApplicationReadyEvent
     *
     * @param event
     */
    void handle(ApplicationReadyEvent event);

    /**
     * listen the springboot event of ConsulRefreshEvent
     *
     * @param event
     */
    void handle(ConsulRefreshEvent event);

    /**
     * 异步回调
     *
     * @param configChangeCallback
     * @param entryKey
     * @param lastValue
     * @param currentValue
     */
    void asyncInvoke(final ConfigChangeCallback configChangeCallback, final String entryKey, final Object lastValue, final Object currentValue);

    /**
     * 同步回调
     *
     * @param configChangeCallback
     * @param entryKey
     * @param lastValue
     * @param currentValue
     */
    void syncInvoke(ConfigChangeCallback configChangeCallback, final String entryKey, final Object lastValue, final Object currentValue);

}
