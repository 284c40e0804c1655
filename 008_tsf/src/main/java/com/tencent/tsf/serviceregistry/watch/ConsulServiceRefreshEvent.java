/*
 * Spring application event that carries one watched service's name, its global flag and the three
 * instance lists from a single detected change. It is raised by the listener task and handed to
 * the callbacks registered for the same name and flag.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.v1.health.model.HealthService;

import java.util.List;

import org.springframework.context.ApplicationEvent;

/**
 * TSF Consul service refresh event
 *
 */
public class ConsulServiceRefreshEvent extends ApplicationEvent {
  private static final long serialVersionUID = 2443898270133956245L;
  private String serviceName;
  private boolean global;

  /**
   * Current holds every passing instance after the change, while add and delete hold only the
   * difference from the previous answer.
   */
  private List<HealthService> currentServices;
  private List<HealthService> addServices;
  private List<HealthService> deleteServices;

  public ConsulServiceRefreshEvent(Object source, String serviceName, boolean global,
                                   List<HealthService> currentServices, List<HealthService> addServices,
                                   List<HealthService> deleteServices) {
    // The source is the listener task that detected the change.
    super(source);
    this.serviceName = serviceName;
    this.global = global;
    this.currentServices = currentServices;
    this.addServices = addServices;
    this.deleteServices = deleteServices;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public boolean isGlobal() {
    return global;
  }

  public void setGlobal(boolean global) {
    this.global = global;
  }

  public List<HealthService> getCurrentServices() {
    return currentServices;
  }

  public void setCurrentServices(List<HealthService> currentServices) {
    this.currentServices = currentServices;
  }

  public List<HealthService> getAddServices() {
    return addServices;
  }

  public void setAddServices(List<HealthService> addServices) {
    this.addServices = addServices;
  }

  public List<HealthService> getDeleteServices() {
    return deleteServices;
  }

  public void setDeleteServices(List<HealthService> deleteServices) {
    this.deleteServices = deleteServices;
  }

  @Override
  public String toString() {
    return "ConsulServiceRefreshEvent{" + "serviceName='" + serviceName + '\'' + ", global="
        + global + ", currentServices=" + currentServices + ", addServices=" + addServices
        + ", deleteServices=" + deleteServices + "} " + super.toString();
  }
}
