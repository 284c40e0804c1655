package com.tencent.tsf.unit.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记该注解 @TsfUnitCall 进行单元请求转发自动构造
 */
@Target(value = ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface TsfUnitCall {

    /**
     * 下游服务名
     * @return 下游服务名
     */
    String systemName() default "";

    /**
     * 是否使用全局单点服务
     * @return 是否全局
     */
    boolean global() default false;
}
