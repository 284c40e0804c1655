package com.tencent.tsf.sleuth.instrument.redis.lettuceStandalone;

import brave.Span;
import brave.Tracer;

import com.tencent.tsf.sleuth.context.TsfTracingContext;
import com.tencent.tsf.sleuth.context.TsfTracingContextHolder;

import io.lettuce.core.RedisAsyncCommandsImpl;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.RedisCommand;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.cloud.sleuth.internal.SpanNameUtil;

/**
 * Tracing stand-in for the async commands of a standalone Lettuce connection. Every command of the
 * connection reaches dispatch(RedisCommand); each one gets a client span named after the command,
 * for example "redis.get", which ends when its reply or failure arrives. The command itself is sent
 * by the wrapped async commands, on their connection.
 */
public class AsyncTracingRedisCommands<K, V> extends RedisAsyncCommandsImpl<K, V> {

    private static final String PREFIX = "Redis.";

    private final Tracer tracer;

    private final RedisAsyncCommandsImpl<K, V> targetRedisAsyncCommands;

    private final RedisProperties redisProperties;

    public AsyncTracingRedisCommands(StatefulRedisConnection<K, V> connection, RedisCodec<K, V> codec, Tracer tracer,
                                     RedisAsyncCommandsImpl<K, V> redisAsyncCommands, RedisProperties redisProperties) {
        super(connection, codec);
        this.tracer = tracer;
        this.targetRedisAsyncCommands = redisAsyncCommands;
        this.redisProperties = redisProperties;
    }

    @Override
    public <T> AsyncCommand<K, V, T> dispatch(RedisCommand<K, V, T> cmd) {
        Span span = preparedSpan(cmd.getType().name().toLowerCase());
        AsyncCommand<K, V, T> asyncCommand;
        try (Tracer.SpanInScope ws = tracer.withSpanInScope(span.start())) {
            asyncCommand = targetRedisAsyncCommands.dispatch(cmd);
        } catch (RuntimeException e) {
            span.tag("resultStatus", "error");
            span.error(e);
            span.finish();
            throw e;
        }
        asyncCommand.whenComplete((v, throwable) -> {
            if (throwable != null) {
                span.tag("resultStatus", "error");
                span.error(throwable);
            } else {
                span.tag("resultStatus", "success");
            }
            span.finish();
        });
        return asyncCommand;
    }

    /**
     * Same span as the cluster and sentinel wrappers give: a CLIENT span to the configured Redis
     * host and port.
     */
    private Span preparedSpan(String methodName) {
        String spanName = SpanNameUtil.toLowerHyphen(PREFIX + methodName);
        TsfTracingContext tsfTracingContext = TsfTracingContextHolder.get();
        tsfTracingContext.setServerInterface(spanName);
        Span span = tracer.nextSpan().name(spanName);
        span.tag("level", "Redis");
        span.tag("method", spanName);
        span.kind(Span.Kind.CLIENT);
        span.tag("localComponent", "ms");
        span.tag("remoteComponent", "redis");
        span.remoteServiceName("Redis");
        String host = redisProperties.getHost();
        if ("localhost".equals(host)) {
            host = "127.0.0.1";
        }
        span.remoteIpAndPort(host, redisProperties.getPort());
        return span;
    }
}
