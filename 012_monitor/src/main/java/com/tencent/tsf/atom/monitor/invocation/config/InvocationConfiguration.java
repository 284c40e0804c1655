/*
 * Wires the invocation monitoring pieces together as static singletons when the class is first
 * loaded. The accessor and the aggregator share one collection, and the aggregator and the
 * reporter share one aggregation. Building the starter launches aggregation on a new pool, and
 * building the reporter starts its minute schedule, so loading this class starts both background
 * jobs.
 */
package com.tencent.tsf.atom.monitor.invocation.config;

import org.springframework.tsf.core.util.NamedThreadFactory;
import com.tencent.tsf.atom.common.util.ThreadPoolUtils;
import com.tencent.tsf.atom.monitor.invocation.InvocationStatAccessor;
import com.tencent.tsf.atom.monitor.invocation.InvocationStatAggregation;
import com.tencent.tsf.atom.monitor.invocation.InvocationStatCollection;
import com.tencent.tsf.atom.monitor.invocation.aggregator.InvocationAggregationStarter;
import com.tencent.tsf.atom.monitor.invocation.reporter.InvocationStatReporter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class InvocationConfiguration {
	private static InvocationStatCollection invocationStatCollection = new InvocationStatCollection();

	private static InvocationStatAggregation invocationStatAggregation = new InvocationStatAggregation();

	private static InvocationStatAccessor invocationStatAccessor = new InvocationStatAccessor(invocationStatCollection);

	/**
	 * Static fields are set up in textual order, so the collection and aggregation above must stay
	 * declared first. Otherwise nulls are passed in and the aggregator task exits at once.
	 */
	private static InvocationAggregationStarter invocationAggregationStarter = new InvocationAggregationStarter(getTaskExecutor(), invocationStatCollection, invocationStatAggregation);

	private static InvocationStatReporter invocationStatReporter = new InvocationStatReporter( invocationStatAggregation );

	private static ThreadPoolExecutor getTaskExecutor(){
		// Each call builds a new pool named Atom-RPC-Monitor, and it is called only once, for the
		// starter.
		ThreadPoolExecutor pool = ThreadPoolUtils.newCachedThreadPool(5, 10, new LinkedBlockingQueue<>(20), new NamedThreadFactory("Atom-RPC-Monitor", true));
		return pool;
	}

	public static InvocationStatCollection getInvocationStatCollection() {
		return invocationStatCollection;
	}

	public static InvocationStatAggregation getInvocationStatAggregation() {
		return invocationStatAggregation;
	}

	public static InvocationStatAccessor getInvocationStatAccessor() {
		return invocationStatAccessor;
	}

	public static InvocationStatReporter getInvocationStatReporter() {
		return invocationStatReporter;
	}

}
