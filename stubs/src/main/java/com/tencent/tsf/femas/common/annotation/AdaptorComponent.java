package com.tencent.tsf.femas.common.annotation;

/*
 * Stand-in for the femas framework's AdaptorComponent (femas-common): marks the classes an adaptor
 * plugs into the framework (found through META-INF/services).
 */

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdaptorComponent {
}
