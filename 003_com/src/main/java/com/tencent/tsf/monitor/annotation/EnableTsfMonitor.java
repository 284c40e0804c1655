/*
 * Marker annotation that imports two Spring Boot auto-configurations through
 * ImportAutoConfiguration, so their beans register when Spring processes a class carrying it.
 */
package com.tencent.tsf.monitor.annotation;

import com.tencent.tsf.core.config.TsfScheduleConfiguration;
import com.tencent.tsf.monitor.invocation.autoconfig.InvocationAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;

/**
 * RUNTIME retention lets Spring read the annotation by reflection, and Inherited makes subclasses
 * of an annotated class count as annotated too; it may only be placed on type declarations.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@ImportAutoConfiguration({InvocationAutoConfiguration.class, TsfScheduleConfiguration.class})
public @interface EnableTsfMonitor {
}
