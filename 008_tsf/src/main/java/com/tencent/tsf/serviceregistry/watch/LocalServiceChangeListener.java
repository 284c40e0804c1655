/*
 * Marks a callback bean that watches this application's own service. It can also leave this
 * instance out of the change lists it is given.
 */
package com.tencent.tsf.serviceregistry.watch;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface LocalServiceChangeListener {
  /**
   * 监听服务变化时，是否排除本实例变化
   */
  boolean excludeLocalInstance() default false;

}
