/*
 * Declares how callers fetch a service's instances on demand, and how they subscribe to a service
 * and register listeners that are notified when that service's instances change.
 */
package com.tencent.tsf.atom.common.discovery;

import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;

import java.util.List;

/**
 * 服务发现接口
 */
public interface ServiceDiscoveryClient {

    /**
     * Fetches the instances of the given service directly, without going through listener
     * callbacks.
     */
    List<ServiceInstance> getInstances(Service service);

    /**
     * 订阅服务，进行通知
     *
     * @param service 服务实体
     */
    void subscribe(Service service);

    /**
     * 添加服务监听，进行通知
     *
     * @param listener 监听器
     */
    void addNotifyListener(ServiceNotifyListener listener);

    /**
     * 是否已经订阅
     */
    boolean isSubscribed(Service service);

    /**
     * 取消服务发现
     */

    void unsubscribe(Service service);

    /**
     * 移除监听
     */

    void removeNotifyListener(ServiceNotifyListener listener);
}
