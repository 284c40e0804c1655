/*
 * Finds the @TsfScheduled methods of each bean after its initialization, turns each annotation
 * into a synthesized Spring @Scheduled, and passes it to the inherited processScheduled, which
 * registers the task with this processor's own ScheduledTaskRegistrar. When its own context is
 * refreshed, it first lets every TsfSchedulingConfigurer bean configure that same registrar, then
 * lets the superclass finish, so the configurers' settings are in place before tasks are
 * scheduled. The bean factory and context are kept here because the refresh handler needs both.
 */
package org.springframework.tsf.core.scheduling;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.tsf.core.annotation.TsfScheduled;

/**
 * Spring's @Scheduled processing applied to @TsfScheduled methods, with a registrar of its own
 * that the TsfSchedulingConfigurer beans set up.
 */
public class TsfScheduledAnnotationBeanPostProcessor extends ScheduledAnnotationBeanPostProcessor {

	/**
	 * The same instance that is given to the superclass and handed to every configurer, so a
	 * configurer's settings apply to the tasks that processScheduled registers.
	 */
	private final ScheduledTaskRegistrar registrar;

	private BeanFactory beanFactory;

	private ApplicationContext applicationContext;

	public TsfScheduledAnnotationBeanPostProcessor() {
		this(new ScheduledTaskRegistrar());
	}

	/**
	 * Takes the registrar as a parameter so one instance can be passed to super and also stored
	 * here.
	 */
	private TsfScheduledAnnotationBeanPostProcessor(ScheduledTaskRegistrar registrar) {
		super(registrar);
		this.registrar = registrar;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) {
		super.setBeanFactory(beanFactory);
		this.beanFactory = beanFactory;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		super.setApplicationContext(applicationContext);
		this.applicationContext = applicationContext;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) {
		Class<?> targetClass = AopUtils.getTargetClass(bean);
		Map<Method, TsfScheduled> methods = MethodIntrospector.selectMethods(targetClass,
				(MethodIntrospector.MetadataLookup<TsfScheduled>) method ->
						AnnotatedElementUtils.findMergedAnnotation(method, TsfScheduled.class));
		methods.forEach((method, tsfScheduled) -> processScheduled(toScheduled(tsfScheduled, method), method, bean));
		return bean;
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// A refresh event from a child context also reaches this listener; the identity check
		// keeps the configurers from running again for that event.
		if (event.getApplicationContext() == applicationContext && beanFactory instanceof ListableBeanFactory) {
			((ListableBeanFactory) beanFactory).getBeansOfType(TsfSchedulingConfigurer.class).values()
					.forEach(configurer -> configurer.configureTasks(registrar));
		}
		super.onApplicationEvent(event);
	}

	private static Scheduled toScheduled(TsfScheduled tsfScheduled, Method method) {
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("cron", tsfScheduled.cron());
		attributes.put("fixedDelay", tsfScheduled.fixedDelay());
		attributes.put("initialDelay", tsfScheduled.initialDelay());
		return AnnotationUtils.synthesizeAnnotation(attributes, Scheduled.class, method);
	}
}
