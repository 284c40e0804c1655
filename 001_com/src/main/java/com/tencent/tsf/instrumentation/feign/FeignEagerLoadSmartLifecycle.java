/*
 * Warms the discovery cache at startup for each Feign client that resolves its target through
 * service discovery rather than a fixed URL. start walks every bean annotated with FeignClient,
 * keeps the JDK proxies, and unwraps each one with getHardCodedTarget to reach the Feign
 * HardCodedTarget. Its name is passed to the reactive Consul client's cached health lookup, so the
 * first real call finds instances already loaded. The step is skipped when unit mode is enabled,
 * and any failure is only logged at debug level so startup continues.
 */
package com.tencent.tsf.instrumentation.feign;

import com.tencent.tsf.discovery.reactive.TsfConsulReactiveCommonDiscoveryClient;
import com.tencent.tsf.unit.core.TencentUnitManager;

import feign.Target.HardCodedTarget;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxy;
import org.springframework.aop.framework.JdkDynamicAopProxyUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;

/**
 * feign 饥饿加载
 */
public class FeignEagerLoadSmartLifecycle implements SmartLifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(FeignEagerLoadSmartLifecycle.class);

    /**
     * Field-injected, so start relies on the container having wired it before the lifecycle
     * callback runs.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private TsfConsulReactiveCommonDiscoveryClient tsfConsulReactiveCommonDiscoveryClient;

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable callback) {
    }

    /**
     * Runs once when the context starts this phase; there is no state to undo, so both stop
     * methods are empty.
     */
    @Override
    public void start() {
        // 单元化模式不需要进行饥饿加载
        if (TencentUnitManager.isEnable()) {
            LOG.info("enable tsf unit, feign eager-load skip,");
            return;
        }
        LOG.info("feign eager-load start");
        // The whole loop is in one try, so an exception on one client ends warm-up for the
        // remaining clients too, and it is visible only with debug logging on.
        try {
            Collection<Object> feignClients = applicationContext.getBeansWithAnnotation(FeignClient.class).values();
            for (Object o : feignClients) {
                // Feign clients are built as JDK dynamic proxies; any other bean carrying the
                // annotation cannot be unwrapped and is skipped.
                if (!Proxy.isProxyClass(o.getClass())) {
                    continue;
                }

                HardCodedTarget<?> entries = getHardCodedTarget(o);
                if (entries == null) {
                    continue;
                }

                FeignClient feignClient = entries.type().getAnnotation(FeignClient.class);
                String feignName;
                if (feignClient != null && StringUtils.isEmpty(feignClient.url())) {
                    feignName = entries.name();
                } else {
                    continue;
                }

                // The returned list is ignored; the call is made only for its side effect of
                // filling the cache.
                tsfConsulReactiveCommonDiscoveryClient.getHealthServicesWithCache(feignName);
                LOG.info("[" + feignName + "] eager-load end");
            }
            LOG.info("feign eager-load end");
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("feign eager-load failed.", e);
            }
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isRunning() {
        // Always reports not running; nothing in start records that it has run.
        return false;
    }

    /**
     * 这个值越大,代表启动顺序越靠后
     *
     * @return
     */
    @Override
    public int getPhase() {
        // Lifecycle beans with a lower phase start before this one and stop after it.
        return 10;
    }

    /**
     * Peels away AOP proxy layers to the Feign invocation handler and returns the first declared
     * field holding a HardCodedTarget. Each pass gets the handler of the current object; if that
     * handler is a Spring AopProxy, its target object becomes the next one to unwrap. The loop
     * stops at the first non-AOP handler or after 100 passes, which bounds the walk if the chain
     * never ends. Only fields declared on the handler's own class are scanned, not inherited ones.
     * Any reflection error, such as an object that is not a proxy, is logged at debug and turns
     * into null.
     */
    public static HardCodedTarget<?> getHardCodedTarget(Object proxy) {
        try {
            int count = 0;
            Object invocationHandler = proxy;
            // 有些时候是多重代理
            while (count++ < 100) {
                invocationHandler = Proxy.getInvocationHandler(invocationHandler);
                if (!(invocationHandler instanceof AopProxy)) {
                    break;
                }
                // 相当于 ((JdkDynamicAopProxy) invocationHandler).getTarget()
                invocationHandler = JdkDynamicAopProxyUtils.getTarget(invocationHandler);
            }
            for (Field field : invocationHandler.getClass().getDeclaredFields()) {
                // Handler fields are usually private, so access must be forced before reading
                // them.
                field.setAccessible(true);
                Object fieldValue = field.get(invocationHandler);
                if (fieldValue instanceof HardCodedTarget) {
                    return (HardCodedTarget<?>)fieldValue;
                }
            }
            return null;
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("proxy:{}, getTarget failed.", proxy, e);
            }
            return null;
        }
    }
}
