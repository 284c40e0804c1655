/*
 * Turns a Consul CompositePropertySource into a name-to-value map, records the names in
 * ConsulPropertyCache, and publishes the map as a ConsulRefreshEvent. The publisher and the
 * pending data are both static. Data produced before Spring injects the publisher is held, then
 * handed to the ConsulRefreshEventListener when this class is constructed.
 */
package org.springframework.cloud.consul.config.watch;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.cloud.consul.config.controller.ConsulPropertyCache;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.core.env.CompositePropertySource;

/**
 * Publishes events when Consul data changes.
 *
 */
public class ConsulRefreshPublisher
		implements ApplicationEventPublisherAware {

	private static ApplicationEventPublisher PUBLISHER;
	/**
	 * Holds the map from a publish call made while PUBLISHER was still null, and is cleared after
	 * the constructor consumes it.
	 */
	private static Map<String, Object> INIT_CONSUL_CONFIG_DATA = null;

	public ConsulRefreshPublisher(ConsulRefreshEventListener listener){
		// Passes null if no publish happened before construction.
		listener.initiateConsulConfigData(INIT_CONSUL_CONFIG_DATA);
		/**
		 * making the initial cache Initiation as null once uses
		 * */
		INIT_CONSUL_CONFIG_DATA = null;
	}

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		PUBLISHER = applicationEventPublisher;
	}

	public static void publishConsulConfigRefreshEvent(Object source, CompositePropertySource composite){
		Map<String, Object> consulConfigData = new LinkedHashMap<>();

		if(null != composite) {
			// Clearing before refilling leaves the cache holding only the names from the latest
			// composite.
			ConsulPropertyCache.getInstance().clear();
			for (String propertyName : composite.getPropertyNames()) {
				consulConfigData.put(propertyName, composite.getProperty(propertyName));
				ConsulPropertyCache.getInstance().getCache().add(propertyName);
			}
		}
		// A null composite still produces an empty map, which is stored or published like any
		// other.
		if(null == PUBLISHER) {
			INIT_CONSUL_CONFIG_DATA = consulConfigData;
		}
		else {
			PUBLISHER.publishEvent(new ConsulRefreshEvent(source, consulConfigData));
		}
	}

}
