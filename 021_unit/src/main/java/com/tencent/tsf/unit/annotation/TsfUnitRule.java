package com.tencent.tsf.unit.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  单元化规则注解。使用该标注的 @FeignClient class 将会被AOP处理，通过指定ruleGenerator属性（单元化规则生成器全类名）来解析参数并转换成Tag。
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface TsfUnitRule {

    /***
     * 单元化标签生成器（类名）
     */
    String ruleGenerator();
}
