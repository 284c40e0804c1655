/*
 * Starts the background aggregation as soon as the object is built. The constructor stores the
 * shared collection and aggregation, then submits AGGREGATE_NUM InvocationAggregator tasks to the
 * given pool. Each submitted task loops without end, so each aggregator holds one pool thread for
 * good.
 */
package com.tencent.tsf.atom.monitor.invocation.aggregator;

import com.tencent.tsf.atom.monitor.invocation.InvocationStatAggregation;
import com.tencent.tsf.atom.monitor.invocation.InvocationStatCollection;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvocationAggregationStarter {
	private static final Logger logger = LoggerFactory.getLogger(InvocationAggregationStarter.class);
	private static final int AGGREGATE_NUM = 1;

	InvocationStatCollection collection;
	InvocationStatAggregation aggregation;
	private ThreadPoolExecutor taskExecutor;
	public InvocationAggregationStarter(ThreadPoolExecutor taskExecutor, InvocationStatCollection collection, InvocationStatAggregation aggregation) {
		this.taskExecutor = taskExecutor;
		this.collection = collection;
		this.aggregation = aggregation;

		// With AGGREGATE_NUM at 1 this submits a single aggregator, and any extra aggregators
		// would share the same collection and aggregation.
		for (int i = 0; i < AGGREGATE_NUM; i++) {
			InvocationAggregator aggregator = new InvocationAggregator(this.collection, this.aggregation);
			this.taskExecutor.execute(aggregator);
			logger.debug("[TSF Monitor] Invocation Aggregation Starter : Invocation aggregators number [{" + i + "}] started");
		}
		logger.debug("[TSF Monitor] Invocation Aggregation Starter : Invocation aggregators all started");
	}
}
