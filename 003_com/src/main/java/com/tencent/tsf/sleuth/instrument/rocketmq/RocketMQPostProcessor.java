/*
 * Instruments RocketMQ client beans for tracing once Spring has initialised them. It wraps
 * internal objects in Spring AOP proxies that carry tracing advice, then writes those proxies back
 * into private fields by reflection. For a producer, the wrapped object is its
 * DefaultMQProducerImpl. For a push consumer, it is the message listener, which is written back
 * into each place that keeps a reference to it. The same bean instance is always returned, so any
 * change happens by mutation; reflective failures are logged at debug level only.
 */
package com.tencent.tsf.sleuth.instrument.rocketmq;

import brave.Tracing;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.impl.consumer.ConsumeMessageService;
import org.apache.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class RocketMQPostProcessor implements BeanPostProcessor {
    private static final Log log = LogFactory.getLog(RocketMQPostProcessor.class);
    /**
     * Handed to every interceptor this processor creates, so all instrumented producers and
     * consumers share one tracer.
     */
    private Tracing tracing;

    public RocketMQPostProcessor(Tracing tracing) {
        this.tracing = tracing;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Only these two client types are instrumented; every other bean passes through unchanged.
        if (bean instanceof DefaultMQProducer) {
            return createProducerProxy(bean);
        } else {
            if (bean instanceof DefaultMQPushConsumer) {
                return createConsumerProxy(bean);
            } else {
                return bean;
            }
        }
    }

    /**
     * 做代理增强producer实现类，获取span
     */
    private Object createProducerProxy(Object bean) {
        // privat字段
        Field field = null;
        try {
            DefaultMQProducer defaultMQProducer = (DefaultMQProducer) bean;
            DefaultMQProducerImpl defaultMQProducerImpl = defaultMQProducer.getDefaultMQProducerImpl();

            ProxyFactoryBean factory = new ProxyFactoryBean();
            // A class-based proxy is a subclass of DefaultMQProducerImpl, so it can be stored in
            // the field typed with that class; an interface-based proxy could not.
            factory.setProxyTargetClass(true);
            factory.addAdvice(new DefaultMQProducerInterceptor((DefaultMQProducer) bean, tracing));
            factory.setTarget(defaultMQProducerImpl);
            Object object = factory.getObject();

            // The field is declared on DefaultMQProducer, whatever the bean's class (a
            // TransactionMQProducer, or a CGLIB proxy such as the lane aspect's, whose target
            // holds the field that is used).
            field = DefaultMQProducer.class.getDeclaredField("defaultMQProducerImpl");
            field.setAccessible(true);
            // getSingletonTarget yields the target of a Spring proxy with a singleton target
            // source, otherwise null, in which case the bean itself receives the proxy.
            Object target = AopProxyUtils.getSingletonTarget(bean);
            field.set(target != null ? target : bean, object);
            return bean;
        } catch (Exception e) {
            // A missing or inaccessible field ends up here and leaves the producer without
            // tracing.
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage());
            }
            return bean;
        }
    }

    /**
     * 做代理增强consumer实现类，获取span
     */
    private Object createConsumerProxy(Object bean) {
        try {
            DefaultMQPushConsumer defaultMQPushConsumer = (DefaultMQPushConsumer) bean;

            DefaultMQPushConsumerImpl defaultMQPushConsumerImpl = defaultMQPushConsumer.getDefaultMQPushConsumerImpl();
            MessageListener listenerInner = defaultMQPushConsumerImpl.getMessageListenerInner();

            ProxyFactoryBean factory = new ProxyFactoryBean();
            // A class-based proxy subclasses the listener's concrete class, so it still implements
            // whichever listener interface the original did.
            factory.setProxyTargetClass(true);
            factory.addAdvice(new MessageListenerInterceptor((DefaultMQPushConsumer) bean, tracing));
            factory.setTarget(listenerInner);
            MessageListener proxyMessageListener = (MessageListener) factory.getObject();

            // Each holder keeps its own listener reference (the consumer impl, its consume-message
            // service and the consumer bean), and a holder left unchanged would still call the raw
            // listener.
            Field field = defaultMQPushConsumerImpl.getClass().getDeclaredField("messageListenerInner");
            field.setAccessible(true);
            field.set(defaultMQPushConsumerImpl, proxyMessageListener);

            Field consumeMessageServiceField = defaultMQPushConsumerImpl.getClass().getDeclaredField("consumeMessageService");
            consumeMessageServiceField.setAccessible(true);
            // If this service is still null, the getClass call below throws and is caught, after
            // the impl's listener has already been replaced.
            ConsumeMessageService consumeMessageService = (ConsumeMessageService) consumeMessageServiceField.get(defaultMQPushConsumerImpl);
            Field messageListenerField = consumeMessageService.getClass().getDeclaredField("messageListener");
            messageListenerField.setAccessible(true);
            messageListenerField.set(consumeMessageService, proxyMessageListener);

            // The impl is written back, and then the bean's own messageListener reference is
            // replaced with the proxy.
            Field targetField = ((DefaultMQPushConsumer) bean).getClass().getDeclaredField("defaultMQPushConsumerImpl");
            targetField.setAccessible(true);
            targetField.set(bean, defaultMQPushConsumerImpl);
            Field listenerField = ((DefaultMQPushConsumer) bean).getClass().getDeclaredField("messageListener");
            listenerField.setAccessible(true);
            listenerField.set(bean, proxyMessageListener);
            return bean;
        } catch (Exception e) {
            // As with the producer, any reflective failure is logged only at debug level, and the
            // bean is returned as it stands at that point.
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage());
            }
            return bean;
        }
    }

}
