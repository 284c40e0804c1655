package com.tencent.tsf.femas.extension.springcloud.ilford.discovery.loadbalancer;

/**
 * Stand-in for the femas Spring Cloud extension's converter between a registry's service instances
 * and femas ones. The callers built so far only collect the converter beans.
 */
public interface DiscoveryServerConverter {
}
