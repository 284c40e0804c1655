package com.tencent.tsf.unit.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记该注解 @TsfUnitLocalCall 的方法进行单元本地调用
 */
@Target(value = ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface TsfUnitLocalCall {

    /**
     * 类名
     * @return 类名
     */
    String className() default "";

    /**
     * 方法名
     * @return 方法名
     */
    String methodName() default "";
}
