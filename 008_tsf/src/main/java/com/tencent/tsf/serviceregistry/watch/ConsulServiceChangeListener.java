/*
 * Marks a callback bean with the Consul service name it watches. The global flag picks the GLOBAL
 * namespace type over DEF in the query, and it is also part of the callback key.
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
public @interface ConsulServiceChangeListener {

  /**
   * 监听服务名,此注解使用在类上,适用于TSF服务消费者通过callback方式发现服务
   */
  String serviceName();

  /**
   * 是否全局注册与服务名的监听,default false
   */
  boolean global() default false;
}
