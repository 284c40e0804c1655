/*
 * Declares a runtime-visible annotation for Dubbo interface types or methods, with a required path
 * and an optional description that defaults to empty.
 */
package com.tencent.tsf.atom.extensions.dubbo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Dubbo 接口方法注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface TsfDubboApiMethod {

    String path() ;

    /**
     * 描述
     */
    String desc() default "";
}
