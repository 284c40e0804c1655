package com.tencent.tsf.unit.annotation;

import com.tencent.tsf.unit.config.TsfUnitAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;

/**
 *  微服务层单元化能力开启注解。使用方在spring-boot启动类上标注该注解，能开启微服务层单元化能力。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@ImportAutoConfiguration(TsfUnitAutoConfiguration.class)
public @interface EnableTsfUnit {
}
