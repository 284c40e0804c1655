/*
 * Composite condition for classes or bean methods that should load only when Consul is usable. Its
 * nested condition class passes only if every inner condition matches: spring.cloud.consul.enabled
 * is not false, with a missing property counting as a match, and ConsulClient is on the classpath.
 */
package com.tencent.tsf.consul;

import com.ecwid.consul.v1.ConsulClient;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.AllNestedConditions;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.ConfigurationCondition;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Conditional(ConditionalOnTsfConsulEnabled.OnConsulEnabledCondition.class)
public @interface ConditionalOnTsfConsulEnabled {

	class OnConsulEnabledCondition extends AllNestedConditions {

		public OnConsulEnabledCondition() {
			// In the REGISTER_BEAN phase, the checks run when beans are registered, not when
			// configuration classes are parsed.
			super(ConfigurationCondition.ConfigurationPhase.REGISTER_BEAN);
		}

		@ConditionalOnProperty(value = "spring.cloud.consul.enabled", matchIfMissing = true)
		static class FoundProperty {
		}

		@ConditionalOnClass(ConsulClient.class)
		static class FoundClass {
		}

	}

}
