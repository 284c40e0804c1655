/*
 * Feign asks this factory for one invocation handler per client target. Calls to equals, hashCode
 * and toString are answered locally. Every other call goes through Feign's method handler and is
 * reported on success or failure. A failure then looks up the client's fallback through the Spring
 * application context and the per-client FeignContext.
 */
package org.springframework.cloud.tsf.faulttolerance.instrument.feign;

import feign.Feign;
import feign.InvocationHandlerFactory;
import feign.Target;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.openfeign.FallbackFactory;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.cloud.tsf.faulttolerance.instrument.TsfFaultToleranceAspect;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.StringUtils;

/**
 * The fault tolerance of Feign clients where neither Hystrix nor the Spring Cloud circuit breaker
 * wraps them (Spring Cloud 2020 and later): each call is reported to the governance as it ends (see
 * {@link TsfFaultToleranceAspect}), and a call that fails is then answered by the fallback, or the
 * fallback factory, that the client's {@link FeignClient} names, taken from the client's Feign
 * context; a client without one gets the failure.
 */
public class Tsf2020InvocationHandlerFactory implements InvocationHandlerFactory {

    private static final Logger logger = LoggerFactory.getLogger(Tsf2020InvocationHandlerFactory.class);

    /**
     * Used to resolve placeholders in contextId and to find the FeignContext bean at failure time.
     */
    private final ApplicationContext applicationContext;

    public Tsf2020InvocationHandlerFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public InvocationHandler create(Target target, Map<Method, MethodHandler> dispatch) {
        return new TsfFaultToleranceInvocationHandler(target, dispatch);
    }

    private class TsfFaultToleranceInvocationHandler implements InvocationHandler {

        private final Target<?> target;

        private final Map<Method, MethodHandler> dispatch;

        TsfFaultToleranceInvocationHandler(Target<?> target, Map<Method, MethodHandler> dispatch) {
            this.target = target;
            this.dispatch = dispatch;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Object methods are handled here, so they are neither sent over HTTP nor reported.
            // Two client proxies are equal only when their handlers are the same object.
            if ("equals".equals(method.getName())) {
                try {
                    Object otherHandler = args.length > 0 && args[0] != null ? Proxy.getInvocationHandler(args[0]) : null;
                    return equals(otherHandler);
                } catch (IllegalArgumentException e) {
                    // A non-proxy argument makes getInvocationHandler throw, which means not
                    // equal.
                    return false;
                }
            } else if ("hashCode".equals(method.getName())) {
                return hashCode();
            } else if ("toString".equals(method.getName())) {
                return target.toString();
            }
            // Start time of the call, handed to the report so the call's duration can be measured.
            long startTime = System.currentTimeMillis();
            try {
                Object result = dispatch.get(method).invoke(args);
                // Reported before returning, so the femas request on the thread is cleared on
                // success too.
                TsfFaultToleranceAspect.afterClientInvoke(startTime, null);
                return result;
            } catch (Throwable e) {
                // The failure is reported first, so it counts once for the circuit breakers even
                // when a fallback then succeeds.
                TsfFaultToleranceAspect.afterClientInvoke(startTime, e);
                Object fallback = getFallback(e);
                if (fallback == null) {
                    // With no fallback, the caller sees the original exception, not a wrapper.
                    throw e;
                }
                logger.warn("[TSF FAULT TOLERANCE] {} failed, answered by the fallback: {}", Feign.configKey(target.type(), method), e.toString());
                try {
                    // The fallback must implement the client interface, since the same Method is
                    // called on it with the same arguments.
                    return method.invoke(fallback, args);
                } catch (InvocationTargetException fallbackError) {
                    // Unwrapped so the caller gets the fallback's own exception.
                    throw fallbackError.getCause();
                }
            }
        }

        private Object getFallback(Throwable cause) {
            // A merged lookup, so the annotation is also found when it sits on a composed
            // annotation.
            FeignClient feignClient = AnnotatedElementUtils.findMergedAnnotation(target.type(), FeignClient.class);
            if (feignClient == null) {
                return null;
            }
            // The client's Feign context is named by its contextId, which defaults to its name.
            String contextId = StringUtils.hasText(feignClient.contextId())
                    ? applicationContext.getEnvironment().resolvePlaceholders(feignClient.contextId()) : target.name();
            // The FeignContext holds one child context per client, where the fallback beans are
            // defined.
            FeignContext feignContext = applicationContext.getBean(FeignContext.class);
            // When both are set, fallback takes precedence over fallbackFactory.
            if (feignClient.fallback() != void.class) {
                return feignContext.getInstance(contextId, feignClient.fallback());
            }
            if (feignClient.fallbackFactory() != void.class) {
                FallbackFactory<?> fallbackFactory = (FallbackFactory<?>) feignContext.getInstance(contextId, feignClient.fallbackFactory());
                // The factory receives the failure, so the fallback it creates can depend on the
                // cause.
                return fallbackFactory == null ? null : fallbackFactory.create(cause);
            }
            return null;
        }
    }
}
