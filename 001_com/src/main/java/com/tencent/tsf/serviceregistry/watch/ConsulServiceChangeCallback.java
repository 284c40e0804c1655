package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.v1.health.model.HealthService;

import java.util.List;

/**
 * Implemented by callback beans; the listener reads the service to watch from the bean's class
 * annotation and runs callbacks on its own pool, never the watch thread.
 */
public interface ConsulServiceChangeCallback {

	/**
	 * Called when the watched service's instances change; delegates to the three-argument variant by default.
	 * @param currentServices all current instances
	 * @param addServices instances added since the last notification
	 * @param deleteServices instances removed since the last notification
	 * @param init whether this is the first notification
	 */
	default void callback(List<HealthService> currentServices, List<HealthService> addServices, List<HealthService> deleteServices, boolean init) {
		callback(currentServices, addServices, deleteServices);
	}

	/**
	 * Called when the watched service's instances change; does nothing by default.
	 * @param currentServices all current instances
	 * @param addServices instances added since the last notification
	 * @param deleteServices instances removed since the last notification
	 */
	default void callback(List<HealthService> currentServices, List<HealthService> addServices, List<HealthService> deleteServices) {

	}

}
