/*
 * Sets up TSF fault tolerance for Feign clients when Feign is on the classpath, after Feign's own
 * auto-configuration has run. It applies only while feign.hystrix.enabled and
 * feign.circuitbreaker.enabled are each either missing or equal to false. Under those conditions
 * the aspect bean is always registered. If feign.tsf.enabled is present and not false, a bean
 * post-processor and a prototype Feign builder are added as well, each given an invocation handler
 * factory bound to the application context.
 */
package org.springframework.cloud.tsf.faulttolerance.config;

import feign.Feign;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.tsf.faulttolerance.instrument.TsfFaultToleranceAspect;
import org.springframework.cloud.tsf.faulttolerance.instrument.feign.Tsf2020InvocationHandlerFactory;
import org.springframework.cloud.tsf.faulttolerance.instrument.feign.TsfFaultToleranceFeign;
import org.springframework.cloud.tsf.faulttolerance.instrument.feign.TsfFaultToleranceFeignBeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
@ConditionalOnClass(Feign.class)
@AutoConfigureAfter(FeignAutoConfiguration.class)
@ConditionalOnProperty(name = { "feign.hystrix.enabled", "feign.circuitbreaker.enabled" }, havingValue = "false", matchIfMissing = true)
public class TsfFaultToleranceFilterAutoConfiguration {

	private final static Logger logger = LoggerFactory.getLogger(TsfFaultToleranceFilterAutoConfiguration.class);
	@Autowired
	ApplicationContext applicationContext;

	@Bean
	public TsfFaultToleranceAspect ptiveTimeoutAspect() {
		return new TsfFaultToleranceAspect();
	}

	@Bean
	@ConditionalOnProperty(name = "feign.tsf.enabled")
	@ConditionalOnClass(Feign.class)
	public TsfFaultToleranceFeignBeanPostProcessor tsfFaultToleranceFeignBeanPostProcessor() {
		return new TsfFaultToleranceFeignBeanPostProcessor(tsfInvocationHandlerFactory());
	}

	@Bean
	@Scope("prototype")
	@ConditionalOnMissingBean
	@ConditionalOnClass(Feign.class)
	@ConditionalOnProperty(name = "feign.tsf.enabled")
	public Feign.Builder feignTsfBuilder() {
		// Prototype scope gives each injection point its own builder. The bean steps aside when
		// another Feign.Builder bean is already defined.
		return TsfFaultToleranceFeign.builder(tsfInvocationHandlerFactory());
	}

	// Not a bean. Each call builds a new factory, so the post-processor and every builder receive
	// separate instances.
	Tsf2020InvocationHandlerFactory tsfInvocationHandlerFactory() {
		return new Tsf2020InvocationHandlerFactory(applicationContext);
	}
}
