/*
 * Declares a runtime type annotation that, placed on a Spring Boot class, imports both the unit
 * filter configuration and the unit auto-configuration; subclasses of the annotated class inherit
 * it through @Inherited.
 */
package com.tencent.tsf.unit.annotation;

import com.tencent.tsf.unit.config.TsfUnitAutoConfiguration;
import com.tencent.tsf.unit.config.TsfUnitFilterAutoConfiguration;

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
@ImportAutoConfiguration({TsfUnitFilterAutoConfiguration.class,
        TsfUnitAutoConfiguration.class})
public @interface EnableTsfUnit {
}
