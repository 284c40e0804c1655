package com.alibaba.dubbo.registry.support;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.NotifyListener;
import com.tencent.tsf.atom.common.discovery.ServiceNotifyListener;
import com.tencent.tsf.atom.extensions.dubbo.registry.AtomDubboRegistry;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Pushes the instances Consul reports for one service to a Dubbo consumer, as provider URLs. It is
 * in Dubbo's registry package to reach FailbackRegistry.notify.
 */
public class ConsulServiceNotifyListener implements ServiceNotifyListener {

    private final AtomDubboRegistry registry;
    private final Service service;
    private final URL url;
    private final NotifyListener listener;

    public ConsulServiceNotifyListener(AtomDubboRegistry registry, Service service, URL url, NotifyListener listener) {
        this.registry = registry;
        this.service = service;
        this.url = url;
        this.listener = listener;
    }

    /**
     * The whole list of the service's instances; other services' lists are not for this listener.
     * No instance left is told as an empty:// URL, which clears the consumer's providers.
     */
    @Override
    public void notify(Service service, List<ServiceInstance> instances) {
        if (!this.service.equals(service)) {
            return;
        }
        List<URL> urls = registry.convert(instances, url);
        if (urls.isEmpty()) {
            urls = Collections.singletonList(url.setProtocol(Constants.EMPTY_PROTOCOL)
                    .addParameter(Constants.CATEGORY_KEY, Constants.PROVIDERS_CATEGORY));
        }
        registry.notify(url, listener, urls);
    }

    /**
     * notify has already told the whole list, which Dubbo takes in place of the last one.
     */
    @Override
    public void notifyOnRemoved(Service service, List<ServiceInstance> instances) {
    }

    @Override
    public void notifyOnAdded(Service service, List<ServiceInstance> instances) {
    }

    /**
     * The listener of one subscription, a consumer URL and its Dubbo listener: unsubscribe names it
     * by the same two.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConsulServiceNotifyListener)) {
            return false;
        }
        ConsulServiceNotifyListener other = (ConsulServiceNotifyListener) o;
        return url.equals(other.url) && listener.equals(other.listener);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, listener);
    }
}
