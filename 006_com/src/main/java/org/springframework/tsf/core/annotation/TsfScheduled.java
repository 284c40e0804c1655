package org.springframework.tsf.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Like Spring's @Scheduled, for the SDK's own tasks: run by @EnableTsfScheduling on the scheduler
 * the TsfSchedulingConfigurer beans set, apart from the application's scheduled tasks.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TsfScheduled {

	String cron() default "";

	long fixedDelay() default -1;

	long initialDelay() default -1;
}
