/*
 * Keeps a snapshot of Consul config values and calls registered change callbacks for keys that
 * differ between refreshes. As a BeanPostProcessor, it checks each initialized bean for
 * ConfigChangeListener and registers it under exact keys or prefixes. The baseline comes from
 * initiateConsulConfigData or from the first ConsulRefreshEvent, and no callbacks run for it.
 * Later events are diffed against the baseline once ApplicationReadyEvent has set the ready flag,
 * and each added, changed or removed key goes to the nearest matching callback, on the caller's
 * thread or a new one.
 */
package com.tencent.tsf.consul.config.watch;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.util.StringUtils;

public class ConsulRefreshEventListener implements IConsulRefreshEventListener, BeanPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(ConsulRefreshEventListener.class);
    private static final String DOT = ".";
    /**
     * Set once by ApplicationReadyEvent and never cleared. Until then, refresh events after the
     * baseline trigger no callbacks and leave consulData unchanged.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * True once a baseline exists, from either initiateConsulConfigData or the first refresh
     * event; compareAndSet lets only one of them set it.
     */
    private AtomicBoolean init = new AtomicBoolean(false);
    /**
     * Last snapshot of property name to value, compared against each new refresh. After a diff it
     * is replaced as a whole, not merged.
     */
    private Map<String, Object> consulData = new LinkedHashMap<>();
    /**
     * Keys are full property names or prefixes, and a later registration for the same key replaces
     * the earlier one. The map is filled during bean post-processing and read during refresh
     * events.
     */
    private Map<String, CallbackItem> configWatchCallbackMap = new HashMap<>(); //配置监听回调函数集合

    public void initiateConsulConfigData(Map<String, Object> initConsulConfigData) {
        // Seeds only when there is no snapshot yet and data was supplied. A null argument leaves
        // init false, so the first refresh event becomes the baseline instead.
        if (consulData.isEmpty() && null != initConsulConfigData) {
            if (init.compareAndSet(false, true)) {
                this.consulData.putAll(initConsulConfigData);
            }
        }
    }

    @Override
    @EventListener
    public void handle(ApplicationReadyEvent event) {
        this.ready.compareAndSet(false, true);
    }

    /**
     * 抽取consulData中不同的数据，并调用其回调函数
     *
     * @param event
     */
    @Override
    @EventListener
    public void handle(ConsulRefreshEvent event) {

        Map<String, Object> currentConsulData = event.getRefreshData();
        if (currentConsulData == null) {
            currentConsulData = new LinkedHashMap<>();
        }

        // The first event without a seeded baseline only records its data, and no callbacks run.
        if (init.compareAndSet(false, true)) {
            consulData = currentConsulData;
            return;
        }

        // With no registered callbacks this returns before the snapshot is replaced, so consulData
        // keeps its earlier contents.
        if (null == configWatchCallbackMap || configWatchCallbackMap.isEmpty()) {
            return;
        }

        // 应用就绪之前不触发回调
        if (ready.get()) {
            // 1. 查找新增或者修改后的consul值
            for (String key : currentConsulData.keySet()) {
                if (!needCallback(key)) {
                    continue;
                }

                // This catches both added keys (old value null) and changed values. For example,
                // port going from 8080 to 8081 fires a callback, while 8080 to 8080 does not.
                if (equals(consulData.get(key), currentConsulData.get(key))) {
                    continue;
                }

                invokeCallback(key, consulData.get(key), currentConsulData.get(key));
            }

            // 2. 查找被删除的consul值
            for (String key : consulData.keySet()) {
                if (!needCallback(key)) {
                    continue;
                }

                // Only keys absent from the new data count as removed; a key still present with a
                // null value was already handled by the first loop.
                if (currentConsulData.containsKey(key)) {
                    continue;
                }

                // Removal passes null as the new value. The snapshot is replaced only after both
                // loops, because each loop reads the old snapshot.
                invokeCallback(key, consulData.get(key), null);
            }

            // 3. 更新缓存中的值
            consulData = currentConsulData;
        }
    }

    /**
     * 调用key对应的回调函数
     *
     * @param key
     * @param oldValue
     * @param newValue
     */
    private void invokeCallback(String key, Object oldValue, Object newValue) {
        try {
            log.debug("Refresh Consul key changed: " + key + ", lastValue: " + oldValue + ", newValue: " + newValue);

            // The exact key is tried first; the prefix loop below runs only when there is no exact
            // entry.
            CallbackItem callbackItem = configWatchCallbackMap.get(key);
            //回退至xxx前缀匹配
            // Falls back one level at a time: for a.b.c it tries a.b, then a.
            for (String prefix = key; callbackItem == null && prefix.lastIndexOf(DOT) > -1; ) {
                prefix = prefix.substring(0, prefix.lastIndexOf(DOT));
                callbackItem = configWatchCallbackMap.get(prefix);
            }

            // Every call from handle is preceded by needCallback, which walks the same key path.
            // This branch therefore only logs and returns when that lookup comes up empty.
            if (callbackItem == null || callbackItem.callback == null) {
                log.warn("ConfigListener for Key: {} is Missed", key);
                return;
            }

            // Async items run on a new thread per call. Their exceptions escape this method's
            // catch, and handle does not wait for them.
            if (callbackItem.async) {
                asyncInvoke(callbackItem.callback, key, oldValue, newValue);
            } else {
                syncInvoke(callbackItem.callback, key, oldValue, newValue);
            }

        } catch (Throwable t) {
            // Catching Throwable stops one failing synchronous callback from aborting the loops in
            // handle, so the remaining keys are still processed.
            log.error("Refresh Consul key changed key: " + key + " occur error: {}", t);
        }
    }

    /**
     * 判断是否需要回调
     *
     * @param key
     *
     * @return
     */
    private boolean needCallback(String key) {

        // Null or empty keys never match.
        if (null == key || key.isEmpty()) {
            return false;
        }

        //配置项完全匹配
        if (configWatchCallbackMap.containsKey(key)) {
            // An exact entry with a null callback does not count, and the prefix walk still runs.
            if (null != configWatchCallbackMap.get(key).callback) {
                return true;
            }
        }

        //回退至xxx前缀匹配
        // Same fallback, one level at a time, as invokeCallback uses.
        for (String prefix = key; prefix.lastIndexOf(DOT) > -1; ) {
            prefix = prefix.substring(0, prefix.lastIndexOf(DOT));
            if (configWatchCallbackMap.containsKey(prefix)) {
                if (null != configWatchCallbackMap.get(prefix).callback) {
                    return true;
                }
            }
        }

        return false;
    }

    private void doInvoke(final ConfigChangeCallback configChangeCallback, final String entryKey, final Object lastValue, final Object currentValue) {
        // Both ConfigProperty objects carry the full changed key, not the registered prefix. The
        // old value is null for additions, and the new value is null for removals.
        configChangeCallback.callback(new ConfigProperty(entryKey, lastValue), new ConfigProperty(entryKey, currentValue));
    }

    @Override
    public void asyncInvoke(final ConfigChangeCallback configChangeCallback, final String entryKey, final Object lastValue, final Object currentValue) {
        // Starts a new unpooled thread for each changed key, so ten async changes in one refresh
        // start ten threads.
        new Thread(new Runnable() {

            public void run() {
                doInvoke(configChangeCallback, entryKey, lastValue, currentValue);
            }

        }).start();
    }

    @Override
    public void syncInvoke(ConfigChangeCallback configChangeCallback, final String entryKey, final Object lastValue, final Object currentValue) {
        this.doInvoke(configChangeCallback, entryKey, lastValue, currentValue);
    }

    @Override
    public Object postProcessBeforeInitialization(Object target, String beanName) throws BeansException {
        return target;
    }

    @Override
    public Object postProcessAfterInitialization(Object target, String beanName) throws BeansException {
        // Reads the annotation from the bean object's runtime class. The bean must both carry
        // ConfigChangeListener and implement ConfigChangeCallback.
        Class<?> clz = target.getClass();
        if (clz.isAnnotationPresent(ConfigChangeListener.class)
                && ConfigChangeCallback.class.isAssignableFrom(clz)) {
            ConfigChangeListener configWatchAnnotation = clz.getAnnotation(ConfigChangeListener.class);
            String prefix = configWatchAnnotation.prefix();
            String[] values = configWatchAnnotation.value();
            boolean async = configWatchAnnotation.async();

            // An annotation with neither values nor a prefix registers nothing.
            if (values.length == 0 && StringUtils.isEmpty(prefix)) {
                return target;
            }

            ConfigChangeCallback bean = (ConfigChangeCallback) target;
            CallbackItem callbackItem = new CallbackItem(bean, async);

            // Prefix spring.datasource with value url registers spring.datasource.url; a bare
            // prefix registers spring.datasource, which the fallback matches for
            // spring.datasource.url and spring.datasource.pool.size alike.
            if (values.length > 0) {
                for (String value : values) {
                    // With an empty prefix each value is used as is, so the value port registers
                    // the key port.
                    configWatchCallbackMap.put(StringUtils.isEmpty(prefix) ? value : prefix + DOT + value, callbackItem);
                }
            } else {
                configWatchCallbackMap.put(prefix, callbackItem);
            }

            // Returns the same object, so the bean is not wrapped.
            return bean;
        }
        return target;
    }

    private boolean equals(Object lastValue, Object currentValue) {
        if (null == lastValue && null == currentValue) {
            return true;
        }

        if (null != lastValue && null == currentValue) {
            return false;
        }

        // Here lastValue is null and currentValue is not, so the key counts as added.
        if (null == lastValue) {
            return false;
        }

        if (lastValue == currentValue) {
            return true;
        }

        // Falls back to the value's own equals, so two equal Strings match even when they are
        // different instances.
        if (lastValue.equals(currentValue)) {
            return true;
        }
        return false;
    }

    /**
     * Pairs a callback with its async flag; when the annotation lists several values, one instance
     * is shared by all their keys.
     */
    private static class CallbackItem {
        private ConfigChangeCallback callback;
        private boolean async; //是否异步回调

        private CallbackItem(ConfigChangeCallback callback, boolean async) {
            this.callback = callback;
            this.async = async;
        }
    }
}
