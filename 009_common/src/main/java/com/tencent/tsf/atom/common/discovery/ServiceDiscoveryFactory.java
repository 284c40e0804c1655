/*
 * Pluggable factory, marked for SPI loading, that builds a discovery client from a map of string
 * settings.
 */
package com.tencent.tsf.atom.common.discovery;

import com.tencent.tsf.atom.common.annotation.SPI;
import com.tencent.tsf.atom.common.spi.SpiExtensionClass;

import java.util.Map;

/**
 * 服务发现工厂接口
 */
@SPI
public interface ServiceDiscoveryFactory extends SpiExtensionClass {

    public ServiceDiscoveryClient getServiceDiscovery(Map<String, String> config);
}
