/*
 * Gives the listener tasks, which are not Spring beans, a static path for publishing refresh
 * events. Spring injects the publisher when this bean is created. Until then, events are dropped
 * with only a debug log.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.v1.health.model.HealthService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

public class ConsulServiceRefreshPublisher implements ApplicationEventPublisherAware {
	private final static Logger log = LoggerFactory.getLogger(ConsulServiceRefreshPublisher.class);

	/**
	 * Static so the static publish method can reach it. Each later injection replaces the previous
	 * publisher.
	 */
	private static ApplicationEventPublisher PUBLISHER;

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		PUBLISHER = applicationEventPublisher;
	}

	public static void publishConsulConfigRefreshEvent(Object source, String serviceName, boolean global, List<HealthService> allServices, List<HealthService> addServices, List<HealthService> deleteServices, boolean init) {
		if (PUBLISHER != null) {
			PUBLISHER.publishEvent(new ConsulServiceRefreshEvent(source, serviceName, global, allServices, addServices, deleteServices, init));
		} else {
			log.debug("PUBLISHER is null, service{}", serviceName);
		}
	}

}
