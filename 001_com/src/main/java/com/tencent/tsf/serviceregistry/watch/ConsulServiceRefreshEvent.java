/*
 * Spring application event that carries one service's instance change from a listener task to the
 * registered callbacks. It holds the service name, the global flag, the current, added and deleted
 * instance lists, and whether this is the first notification. The source is the
 * ConsulServiceListenerTask that published it.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.v1.health.model.HealthService;

import java.util.List;

import org.springframework.context.ApplicationEvent;

public class ConsulServiceRefreshEvent extends ApplicationEvent {

	private static final long serialVersionUID = 2443898270133956245L;
	private String serviceName;
	private boolean global;
	private List<HealthService> currentServices;
	private List<HealthService> addServices;
	private List<HealthService> deleteServices;
	/**
	 * True only for a task's first notification. In that case the added list is the same list as
	 * current and the deleted list is empty.
	 */
	private boolean init;

	public ConsulServiceRefreshEvent(Object source, String serviceName, boolean global, List<HealthService> currentServices, List<HealthService> addServices, List<HealthService> deleteServices, boolean init) {
		super(source);
		this.serviceName = serviceName;
		this.global = global;
		this.currentServices = currentServices;
		this.addServices = addServices;
		this.deleteServices = deleteServices;
		this.init = init;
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

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	/**
	 * Leaves out the init flag. Lists are printed whole, so large services give long debug lines.
	 */
	@Override
	public String toString() {
		return "ConsulServiceRefreshEvent{" + "serviceName='" +
				this.serviceName + '\'' +
				", global=" + this.global +
				", currentServices=" + this.currentServices +
				", addServices=" + this.addServices +
				", deleteServices=" + this.deleteServices +
				"} " + super.toString();
	}
}
