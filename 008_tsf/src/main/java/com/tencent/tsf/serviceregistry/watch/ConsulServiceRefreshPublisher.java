/*
 * Gives code outside Spring beans, such as the watch task, a static way to publish refresh events.
 * The publisher is stored when Spring calls the aware setter on this bean.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.v1.health.model.HealthService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * TSF Consul refresh publisher service
 *
 */
public class ConsulServiceRefreshPublisher implements ApplicationEventPublisherAware {
  private static final Logger log = LoggerFactory.getLogger(ConsulServiceRefreshPublisher.class);

  /**
   * Static so that the static publish method can reach it; it stays null until the bean is
   * initialised.
   */
  private static ApplicationEventPublisher PUBLISHER;

  @Override
  public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
    PUBLISHER = applicationEventPublisher;
  }

  public static void publishConsulConfigRefreshEvent(Object source, String serviceName,
                                                     boolean global, List<HealthService> allServices, List<HealthService> addServices,
                                                     List<HealthService> deleteServices) {
    // Before the publisher is set, an event is only logged at debug level and is lost.
    if (PUBLISHER != null) {
      PUBLISHER.publishEvent(new ConsulServiceRefreshEvent(source, serviceName, global,
        allServices, addServices, deleteServices));
    } else {
      log.debug("PUBLISHER is null, service{}", serviceName);
    }

  }
}
