package com.tencent.tsf.femas.extension.springcloud.ilford.discovery.loadbalancer;

/*
 * Stand-in for the femas Spring Cloud extension's DiscoveryServerConverterUtils: converts Spring
 * Cloud instances to femas ones and back with the registry's converter; an instance of a class no
 * converter takes (e.g. from Spring Cloud's simple discovery client) is converted field by field.
 */

import com.tencent.tsf.femas.common.entity.Service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;

public class DiscoveryServerConverterUtils {

    /**
     * The converters by the instance class each takes.
     */
    public static Map<Class<?>, DiscoveryServerConverter> getConverterMap(List<DiscoveryServerConverter> converters) {
        Map<Class<?>, DiscoveryServerConverter> map = new LinkedHashMap<>();
        if (converters != null) {
            converters.forEach(converter -> map.put(converter.getServerClass(), converter));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static com.tencent.tsf.femas.common.entity.ServiceInstance convert(Map<Class<?>, DiscoveryServerConverter> converters,
            ServiceInstance instance) {
        DiscoveryServerConverter converter = converters.get(instance.getClass());
        if (converter != null) {
            return converter.convert(instance);
        }
        com.tencent.tsf.femas.common.entity.ServiceInstance femasInstance = new com.tencent.tsf.femas.common.entity.ServiceInstance(
                instance.getInstanceId(), instance.getHost(), instance.getPort());
        femasInstance.setService(new Service(null, instance.getServiceId()));
        femasInstance.setAllMetadata(new HashMap<>(instance.getMetadata()));
        return femasInstance;
    }

    /**
     * The Spring Cloud instance back, through the registry's converter (the first one there is).
     */
    public static ServiceInstance getOrigin(Map<Class<?>, DiscoveryServerConverter> converters,
            com.tencent.tsf.femas.common.entity.ServiceInstance instance) {
        for (DiscoveryServerConverter converter : converters.values()) {
            return (ServiceInstance) converter.getOrigin(instance);
        }
        return new DefaultServiceInstance(instance.getId(), instance.getService().getName(), instance.getHost(),
                instance.getPort(), false, new HashMap<>(instance.getAllMetadata()));
    }
}
