package org.springframework.tsf.core.scheduling;

import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * Sets up how the @TsfScheduled tasks run, e.g. their scheduler.
 */
public interface TsfSchedulingConfigurer {

	void configureTasks(ScheduledTaskRegistrar taskRegistrar);
}
