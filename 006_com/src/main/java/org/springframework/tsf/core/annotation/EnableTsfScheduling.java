package org.springframework.tsf.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.tsf.core.scheduling.TsfScheduledAnnotationBeanPostProcessor;

/**
 * Runs the @TsfScheduled methods of the context's beans.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(TsfScheduledAnnotationBeanPostProcessor.class)
public @interface EnableTsfScheduling {
}
