/*
 * Connects Consul config loading to the refresh listener. publishConsulConfigRefreshEvent flattens
 * a composite property source into a name-to-value map, records the names in ConsulPropertyCache
 * and publishes a ConsulRefreshEvent. Before a publisher is set, the map is parked in a static
 * field, and the constructor hands it to the listener as its baseline.
 */
package com.tencent.tsf.consul.config.watch;

import com.tencent.tsf.consul.config.controller.ConsulPropertyCache;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.core.env.CompositePropertySource;

/**
 * 发布consul config刷新事件
 *
 */
public class ConsulRefreshPublisher implements ApplicationEventPublisherAware {
    /**
     * Static, though set through an instance setter; the static publish method reads it, so the
     * last instance given a publisher wins.
     */
    private static ApplicationEventPublisher PUBLISHER;

    private static Map<String, Object> INIT_CONSUL_CONFIG_DATA = null;

    public ConsulRefreshPublisher(ConsulRefreshEventListener listener) {
        listener.initiateConsulConfigData(INIT_CONSUL_CONFIG_DATA);
        // Cleared after handing over. If no early publish happened, null is passed, which
        // initiateConsulConfigData ignores.
        INIT_CONSUL_CONFIG_DATA = null;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.PUBLISHER = applicationEventPublisher;
    }

    /**
     * 发布Consul Config变更消息
     *
     * @param source 发布对象
     * @param composite 配置对象
     */
    public static void publishConsulConfigRefreshEvent(Object source, CompositePropertySource composite) {
        Map<String, Object> consulConfigData = new LinkedHashMap<>();
        // A null composite skips the cache reset and yields an empty map. Once the listener has a
        // baseline and is ready, it treats that as every key removed.
        if (null != composite) {
            ConsulPropertyCache.getInstance().clear();
            for (String propertyName : composite.getPropertyNames()) {
                consulConfigData.put(propertyName, composite.getProperty(propertyName));
                ConsulPropertyCache.getInstance().getCache().add(propertyName);
            }
        }
        // Without a publisher the data is stored for the constructor. A later early call
        // overwrites it, so only the last one seeds the listener.
        if (null == PUBLISHER) {
            INIT_CONSUL_CONFIG_DATA = consulConfigData;
            return;
        }
        PUBLISHER.publishEvent(new ConsulRefreshEvent(source, consulConfigData));
    }

}
