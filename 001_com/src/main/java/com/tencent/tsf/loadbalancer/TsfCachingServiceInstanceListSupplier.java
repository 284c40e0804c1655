package com.tencent.tsf.loadbalancer;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cache.CacheManager;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.loadbalancer.core.DelegatingServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;

import reactor.core.publisher.Flux;

public class TsfCachingServiceInstanceListSupplier extends DelegatingServiceInstanceListSupplier {

	private static final Log log = LogFactory
			.getLog(TsfCachingServiceInstanceListSupplier.class);

	public static final String SERVICE_INSTANCE_CACHE_NAME = TsfCachingServiceInstanceListSupplier.class
			.getSimpleName() + "Cache";

	private final Flux<List<ServiceInstance>> serviceInstances;

	/**
	 * Creates a new instance of {@link TsfCachingServiceInstanceListSupplier}.
	 * @param delegate the delegate to read service instances from, limited to its first emitted list
	 * @param cacheManager the {@link CacheManager}; not used
	 */
	public TsfCachingServiceInstanceListSupplier(ServiceInstanceListSupplier delegate, CacheManager cacheManager) {
		super(delegate);
		// The delegate's get() is called only here, once. take(1) ends every subscription after
		// the first list, so later emissions from the delegate never reach callers of get().
		serviceInstances = delegate.get().take(1);
	}

	@Override
	public Flux<List<ServiceInstance>> get() {
		// Returns the same limited Flux on every call.
		return serviceInstances;
	}
}
