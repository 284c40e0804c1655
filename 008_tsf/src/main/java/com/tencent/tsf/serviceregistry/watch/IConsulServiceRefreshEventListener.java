/*
 * Contract for receiving the application-ready signal and Consul service refresh events.
 */
package com.tencent.tsf.serviceregistry.watch;

import org.springframework.boot.context.event.ApplicationReadyEvent;

/**
 * TSF Consul service refresh Listener
 *
 */
public interface IConsulServiceRefreshEventListener {
  void handle(ApplicationReadyEvent e);

  void handle(ConsulServiceRefreshEvent e);
}
