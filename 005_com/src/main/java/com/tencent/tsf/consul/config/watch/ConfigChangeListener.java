package com.tencent.tsf.consul.config.watch;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Marks a {@link ConfigChangeCallback} bean and the config keys it is called for: {@code prefix.value} for each
 * value, or every key under {@code prefix} where no value is given. {@code async} calls it on a new thread.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface ConfigChangeListener {

    String prefix() default "";

    String[] value() default {};

    boolean async() default false;
}
