package org.springframework.aop.framework;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 * Reaches into Spring's JDK dynamic proxy handler, which keeps its target to itself.
 */
public class JdkDynamicAopProxyUtils {

    /**
     * The object that the given JdkDynamicAopProxy handler calls through to.
     */
    public static Object getTarget(Object invocationHandler) throws Exception {
        Field advised = ReflectionUtils.findField(JdkDynamicAopProxy.class, "advised");
        ReflectionUtils.makeAccessible(advised);
        return ((AdvisedSupport) advised.get(invocationHandler)).getTargetSource().getTarget();
    }
}
