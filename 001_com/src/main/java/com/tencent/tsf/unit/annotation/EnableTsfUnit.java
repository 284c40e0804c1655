/*
 * Marker annotation for a configuration class that turns on unit routing. It also applies the
 * zone-filter enable annotation and imports TsfUnitFilterAutoConfiguration, so both always come in
 * together. It is kept at runtime and inherited by subclasses.
 */
package com.tencent.tsf.unit.annotation;

import com.tencent.tsf.femas.adaptor.tsf.governance.zonefilter.EnableTsfZoneFilter;
import com.tencent.tsf.unit.config.TsfUnitFilterAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;

@Target(value = ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@EnableTsfZoneFilter
@ImportAutoConfiguration({TsfUnitFilterAutoConfiguration.class})
public @interface EnableTsfUnit {
}
