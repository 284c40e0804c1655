package com.tencent.tsf.unit.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记该注解 @TsfUnitCustomerIdentifier 的方法参数作为单元请求转发的自定义标识
 */
@Target(value = {ElementType.PARAMETER})
@Retention(value = RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface TsfUnitCustomerIdentifier {

}
