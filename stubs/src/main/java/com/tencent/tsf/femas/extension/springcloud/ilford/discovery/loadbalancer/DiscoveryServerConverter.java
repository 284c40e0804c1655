package com.tencent.tsf.femas.extension.springcloud.ilford.discovery.loadbalancer;

import com.tencent.tsf.femas.common.entity.ServiceInstance;

/**
 * Stand-in for the femas Spring Cloud extension's converter between a registry's service instances
 * and femas ones: the load balancer converts each discovered instance of the converter's class, and
 * turns the instance it chose back into the registry's.
 *
 * @param <S> the registry's service instance class
 */
public interface DiscoveryServerConverter<S> {

    Class<S> getServerClass();

    ServiceInstance convert(S server);

    S getOrigin(ServiceInstance instance);
}
