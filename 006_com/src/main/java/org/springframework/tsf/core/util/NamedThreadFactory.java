/*
 * Creates threads named from a prefix and a counter that starts at 1. The counter is shared by
 * every thread this factory makes, and each thread gets the daemon flag chosen at construction,
 * which is false by default.
 */
package org.springframework.tsf.core.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads named "&lt;prefix&gt;-&lt;n&gt;".
 */
public class NamedThreadFactory implements ThreadFactory {

	/**
	 * getAndIncrement is atomic, so concurrent calls get distinct numbers: "x-1", then "x-2".
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	private final String prefix;

	private final boolean daemon;

	public NamedThreadFactory(String prefix) {
		this(prefix, false);
	}

	public NamedThreadFactory(String prefix, boolean daemon) {
		this.prefix = prefix;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, prefix + "-" + threadNumber.getAndIncrement());
		thread.setDaemon(daemon);
		return thread;
	}
}
