package com.tencent.tsf.atom.common.serviceregistry;

import com.tencent.tsf.atom.common.annotation.SPI;
import com.tencent.tsf.atom.common.spi.SpiExtensionClass;

import java.util.Map;

/**
 * 注册服务工厂方法
 */
@SPI
public interface ServiceRegistryFactory extends SpiExtensionClass {
    /**
     * 获取服务注册实例
     */
    public ServiceRegistry getServiceRegistry(Map<String, String> config);
}
