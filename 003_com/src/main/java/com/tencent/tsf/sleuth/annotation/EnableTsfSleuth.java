/*
 * Marks a configuration class so that it pulls in the TSF tracing auto-configuration and the HTTP
 * trace auto-configuration through ImportAutoConfiguration. The annotation is kept at runtime and
 * inherited by subclasses of the annotated type.
 */
package com.tencent.tsf.sleuth.annotation;

import com.tencent.tsf.sleuth.config.TsfTraceHttpAutoCofiguration;
import com.tencent.tsf.sleuth.config.TsfTracingAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@ImportAutoConfiguration({TsfTracingAutoConfiguration.class, TsfTraceHttpAutoCofiguration.class})
public @interface EnableTsfSleuth {
}
