/*
 * Traces each call made through a JDK dynamic proxy to a Redis client object. invoke builds a
 * client span whose name comes from the invoked method. It records that name on the thread's TSF
 * tracing context, tags the span and sets its remote endpoint from RedisProperties. It then calls
 * the wrapped target with that span in scope, tags the result as success or error and finishes the
 * span.
 */
package com.tencent.tsf.sleuth.instrument.redis;

import brave.Span;
import brave.Tracer;

import com.tencent.tsf.sleuth.context.TsfTracingContext;
import com.tencent.tsf.sleuth.context.TsfTracingContextHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.cloud.sleuth.internal.SpanNameUtil;

public class TracingRedisHandler implements InvocationHandler {
    private static final String PREFIX = "Redis.";
    private Object target;
    private Tracer tracer;
    private RedisProperties redisProperties;

    public TracingRedisHandler(Object target, Tracer tracer, RedisProperties redisProperties) {
        this.target = target;
        this.tracer = tracer;
        this.redisProperties = redisProperties;

    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        boolean hasException = false;
        String spanName = SpanNameUtil.toLowerHyphen(PREFIX+method.getName());
        TsfTracingContext tsfTracingContext = TsfTracingContextHolder.get();
        tsfTracingContext.setServerInterface(spanName);
        Span span = tracer.nextSpan().name(spanName);
        span.name(spanName);
        span.tag("level", "Redis");
        span.tag("method", spanName);

        span.kind(Span.Kind.CLIENT);
        span.tag("localComponent", "ms");
        span.tag("remoteComponent", "redis");

        span.remoteServiceName("Redis");
        String host = redisProperties.getHost();
        // Brave's remoteIpAndPort takes only IP literals, so this common hostname is rewritten;
        // other hostnames pass through unresolved.
        if("localhost".equals(host)){
            host = "127.0.0.1";
        }
        span.remoteIpAndPort(host, redisProperties.getPort());
        // The scope closes before the catch and finally blocks run, so spans from nested calls
        // become children of this one.
        try (Tracer.SpanInScope ws = tracer.withSpanInScope(span.start())) {
            return method.invoke(target, args);
        }catch (Exception e){
            // Method.invoke wraps the target's own exception, so it is unwrapped to rethrow what a
            // direct call would have thrown.
            Throwable t = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;
            hasException = true;
            span.tag("resultStatus","error");
            span.error(t);
            throw t;
        } finally {
            // The flag keeps a failed call from being tagged success as well.
            if(!hasException) {
                span.tag("resultStatus","success");
            }
            span.finish();
        }

    }
}
