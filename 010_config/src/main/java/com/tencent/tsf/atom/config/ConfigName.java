/*
 * Annotation kept at runtime so reflection can read its string value from an annotated type or
 * method.
 */
package com.tencent.tsf.atom.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ConfigName {

	/**
	 * key prefix
	 */
	String value() default "";
}
