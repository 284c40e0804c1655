/*
 * Turns raw invocation stats into aggregated ones in an endless background loop. Each pass fetches
 * stats from the shared collection, bounded by the current time. It hands them to the aggregation
 * to be grouped and stores the result back in that same aggregation, where the reporter later
 * reads it by minute. When nothing comes back, the loop sleeps 300 ms before polling again.
 */
package com.tencent.tsf.atom.monitor.invocation.aggregator;

import com.tencent.tsf.femas.common.util.CollectionUtil;
import com.tencent.tsf.femas.common.util.TimeUtil;
import com.tencent.tsf.atom.monitor.Stat;
import com.tencent.tsf.atom.monitor.invocation.InvocationStatAggregation;
import com.tencent.tsf.atom.monitor.invocation.InvocationStatCollection;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聚合器
 */
public class InvocationAggregator implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(InvocationAggregator.class);

	InvocationStatCollection collection;
	InvocationStatAggregation aggregation;

	public InvocationAggregator(InvocationStatCollection collection, InvocationStatAggregation aggregation) {
		this.collection = collection;
		this.aggregation = aggregation;
	}

	@Override
	public void run() {
		// A null dependency ends the task at once, with an error log, without ever entering the
		// loop.
		if (collection == null || aggregation == null) {
			logger.error("[TSF Monitor] AggregatorThread : Autowire component null");
			return;
		}

		String threadName = Thread.currentThread().getName();
		logger.debug("[TSF Monitor] AggregatorThread : Thread starts with name :" + threadName);

		while (true) {
			try {
				// The current time is passed as the upper timestamp bound for the stats to fetch.
				Long timestampMs = TimeUtil.currentTimeMillis();
				logger.debug("[TSF Monitor] AggregatorThread : [{ " + threadName + "}] Try get invocation stat from collection before ts(us) :" + timestampMs);
				List<Stat> invocationStats = collection.getInvocationStatListByMaxTimestamp(timestampMs);
				if (!CollectionUtil.isEmpty(invocationStats)) {
					logger.debug("[TSF Monitor] AggregatorThread : [{ " + threadName + " }] Aggregate invocation stats with aggregator : " + invocationStats.size());

					List<InvocationStatAggregation.AggregatedStat> aggregatedStats = aggregation.aggregate(invocationStats);
					logger.debug("[TSF Monitor] AggregatorThread : [{" + threadName + "}] Put [{ " + aggregatedStats.size() + "}] aggregated stats into aggregation");

					aggregation.putAggregatedStats(aggregatedStats);
				} else {
					logger.debug("[TSF Monitor] AggregatorThread : [{" + threadName + "}] No invocation stat from collection found");
					// Sleeping only after an empty poll keeps the loop from spinning while nothing
					// is pending. An interrupt is only logged and the loop carries on, so
					// interrupting the thread does not stop this task.
					try {
						Thread.sleep(300);
					} catch (InterruptedException exception) {
						logger.error("[TSF Monitor] AggregatorThread : [{" + threadName + "}] Interrupted while sleeping 300ms");
					}

				}

			} catch (Exception exception) {
				// Any exception from one pass is logged and the loop continues, so a failing batch
				// does not end aggregation.
				logger.error("[TSF Monitor] AggregatorThread : [{" + threadName + "}] Exception occurring :" + exception.getMessage());
                logger.debug("[TSF Monitor] AggregatorThread : [{" + threadName + "}] Exception stack :" + Arrays.toString(exception.getStackTrace()) );
			}
		}
	}

}
