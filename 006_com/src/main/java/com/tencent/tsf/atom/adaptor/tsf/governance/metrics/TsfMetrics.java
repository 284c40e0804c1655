package com.tencent.tsf.atom.adaptor.tsf.governance.metrics;

import com.tencent.tsf.atom.adaptor.tsf.common.TsfContext;
import com.tencent.tsf.atom.monitor.Endpoint;
import com.tencent.tsf.atom.monitor.Stat;
import com.tencent.tsf.atom.monitor.StatAccessor;
import com.tencent.tsf.femas.common.entity.ErrorStatus;

/**
 * Records one call as a stat: local side this service and the interface it is serving (if any),
 * remote side the other service and interface, with the call's status code and duration.
 */
public class TsfMetrics {

	private final Stat.Kind kind;

	private final StatAccessor statAccessor;

	private Stat stat;

	TsfMetrics(Stat.Kind kind, StatAccessor statAccessor) {
		this.kind = kind;
		this.statAccessor = statAccessor;
	}

	public void start(String remoteHost, String remotePort, String remoteServiceName, String remoteInterfaceName) {
		String serviceName = TsfContext.getServiceName();
		stat = statAccessor.createStat(serviceName);
		stat.setKind(kind);
		stat.setLocal(new Endpoint(serviceName, TsfContext.getRpcInfo().get("interface")));
		stat.setRemote(new Endpoint(remoteServiceName, remoteInterfaceName));
	}

	public void finish(ErrorStatus status) {
		if (stat == null) {
			return;
		}
		stat.setStatusCode(status.StatusCode());
		statAccessor.closeStat(stat);
	}
}
