/*
 * Callback interface that a discovery client invokes when a service's instance information is
 * updated.
 */
package com.tencent.tsf.atom.common.discovery;

import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;

import java.util.List;

/**
 * 服务通知接口，当服务发现接口更新信息时，该接口会被回调
 */
public interface ServiceNotifyListener {
    /**
     * Each callback receives the affected service together with a list of its instances.
     */
    void notify(Service service, List<ServiceInstance> instances);

    void notifyOnRemoved(Service service, List<ServiceInstance> instances);

    void notifyOnAdded(Service service, List<ServiceInstance> instances);
}
