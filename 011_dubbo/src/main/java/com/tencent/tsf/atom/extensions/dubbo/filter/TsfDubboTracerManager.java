/*
 * Checks once, at class load, whether two Brave classes are on the classpath, and only then hands
 * out one TsfDubboTracer per local service name. Both Dubbo filters call isBraveVersionMatch
 * before fetching a tracer, so with the classes missing no spans are made.
 */
package com.tencent.tsf.atom.extensions.dubbo.filter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsfDubboTracerManager {
    private static final Logger logger = LoggerFactory.getLogger(TsfDubboTracerManager.class);
    private static boolean braveVersionMatch;

    static {
        // The result is fixed for the class's lifetime; a missing class sets it to false, and
        // getTsfDubboTracer then returns null.
        try {
            // 检查所需的 brave 类是否存在
            Class.forName("brave.Request");
            Class.forName("brave.baggage.CorrelationScopeConfig");
            braveVersionMatch = true;
            logger.warn("brave version match");
        } catch (ClassNotFoundException e) {
            logger.warn("brave version not match");
            braveVersionMatch = false;
        }
    }

    private static final ConcurrentMap<String, TsfDubboTracer> serviceTracingMap = new ConcurrentHashMap<String, TsfDubboTracer>();

    public static TsfDubboTracer getTsfDubboTracer(String localServiceName) {
        if (!braveVersionMatch) {
            return null;
        }

        TsfDubboTracer dubboTracing = serviceTracingMap.get(localServiceName);
        // Two threads can both build a tracer for a new name, but putIfAbsent keeps the first and
        // the final get returns it, so every caller shares one instance per name.
        if (dubboTracing == null) {
            long start = System.currentTimeMillis();
            dubboTracing = new TsfDubboTracer(localServiceName);
            serviceTracingMap.putIfAbsent(localServiceName, dubboTracing);
            long end = System.currentTimeMillis();
            logger.info("init dubboTracing, service:{}, cost:{}", localServiceName, (end - start));
        }
        return serviceTracingMap.get(localServiceName);
    }

    public static boolean isBraveVersionMatch() {
        return braveVersionMatch;
    }
}
