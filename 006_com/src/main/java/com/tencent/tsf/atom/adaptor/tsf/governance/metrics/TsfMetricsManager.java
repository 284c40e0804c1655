package com.tencent.tsf.atom.adaptor.tsf.governance.metrics;

import com.tencent.tsf.atom.common.spi.SpiService;
import com.tencent.tsf.atom.monitor.Stat;
import com.tencent.tsf.atom.monitor.StatAccessor;
import com.tencent.tsf.atom.monitor.StatAccessorFactory;

public class TsfMetricsManager {

	/**
	 * The invocation stats (monitor log, each minute), from the StatAccessorFactory of type
	 * "invocation".
	 */
	private static final StatAccessor STAT_ACCESSOR =
			SpiService.getServiceByType(StatAccessorFactory.class, "invocation").getStatAccessor();

	/**
	 * A new recorder for one call of the given kind.
	 */
	public static TsfMetrics getMetrics(Stat.Kind kind) {
		return new TsfMetrics(kind, STAT_ACCESSOR);
	}
}
