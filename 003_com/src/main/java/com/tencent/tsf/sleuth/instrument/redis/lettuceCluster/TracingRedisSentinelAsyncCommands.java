/*
 * Wraps a Lettuce sentinel async command set so that each call is recorded as a Brave CLIENT span.
 * For each asynchronous command, preparedSpan builds the span and stamps the TSF context, then the
 * delegate is called. prepareRedisFuture starts the span, and setCompleteAction finishes it when
 * the delegate's future completes. The synchronous members (close, isOpen, getStatefulConnection)
 * instead put the started span in scope around the delegate call and finish it in a finally block.
 * Both paths tag resultStatus as success or error.
 */
package com.tencent.tsf.sleuth.instrument.redis.lettuceCluster;

import brave.Span;
import brave.Tracer;

import com.tencent.tsf.sleuth.context.TsfTracingContext;
import com.tencent.tsf.sleuth.context.TsfTracingContextHolder;

import io.lettuce.core.KillArgs;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.internal.LettuceAssert;
import io.lettuce.core.output.CommandOutput;
import io.lettuce.core.protocol.CommandArgs;
import io.lettuce.core.protocol.ProtocolKeyword;
import io.lettuce.core.sentinel.RedisSentinelAsyncCommandsImpl;
import io.lettuce.core.sentinel.api.StatefulRedisSentinelConnection;
import io.lettuce.core.sentinel.api.async.RedisSentinelAsyncCommands;

import java.net.SocketAddress;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.cloud.sleuth.internal.SpanNameUtil;

/**
 * @see RedisSentinelAsyncCommands
 */
public class TracingRedisSentinelAsyncCommands implements RedisSentinelAsyncCommands {

    /**
     * Combined with the method name and passed to SpanNameUtil.toLowerHyphen, so
     * "Redis.getMasterAddrByName" becomes "redis.get-master-addr-by-name".
     */
    private static final String PREFIX = "Redis.";

    private final Tracer tracer;

    private final RedisSentinelAsyncCommands targetRedisSentinelAsyncCommands;

    /**
     * Supplies the host and port recorded as each span's remote endpoint. Both are read again
     * every time a span is built.
     */
    private RedisProperties redisProperties;


    public TracingRedisSentinelAsyncCommands(RedisSentinelAsyncCommands targetRedisSentinelAsyncCommands, Tracer tracer,
                                             RedisProperties redisProperties) {
        this.tracer = tracer;
        this.targetRedisSentinelAsyncCommands = targetRedisSentinelAsyncCommands;
        this.redisProperties = redisProperties;
    }

    @Override
    public RedisFuture<SocketAddress> getMasterAddrByName(Object key) {
        Span span = preparedSpan("getMasterAddrByName");
        // The double cast through a raw RedisFuture lets the String-typed helper carry any result
        // type. Erasure means no runtime check happens.
        return (RedisFuture<SocketAddress>) (RedisFuture) prepareRedisFuture(this.targetRedisSentinelAsyncCommands.getMasterAddrByName(key), span);
    }

    @Override
    public RedisFuture<List<Map>> masters() {
        Span span = preparedSpan("masters");
        return (RedisFuture<List<Map>>) (RedisFuture) prepareRedisFuture(this.targetRedisSentinelAsyncCommands.masters(), span);
    }

    @Override
    public RedisFuture<Map> master(Object key) {
        Span span = preparedSpan("master");
        return (RedisFuture<Map>) (RedisFuture) prepareRedisFuture(this.targetRedisSentinelAsyncCommands.master(key), span);
    }

    @Override
    public RedisFuture<List<Map>> slaves(Object key) {
        Span span = preparedSpan("slaves");
        return (RedisFuture<List<Map>>) (RedisFuture) prepareRedisFuture(this.targetRedisSentinelAsyncCommands.slaves(key), span);
    }

    @Override
    public RedisFuture<Long> reset(Object key) {
        Span span = preparedSpan("reset");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(this.targetRedisSentinelAsyncCommands.reset(key), span);
    }

    @Override
    public RedisFuture<String> failover(Object key) {
        Span span = preparedSpan("failover");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.failover(key), span);
    }

    @Override
    public RedisFuture<String> monitor(Object key, String host, int port, int quorum) {
        Span span = preparedSpan("monitor");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.monitor(key, host, port, quorum), span);
    }

    @Override
    public RedisFuture<String> set(Object key, String field, Object value) {
        Span span = preparedSpan("set");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.set(key, field, value), span);
    }

    @Override
    public RedisFuture<String> remove(Object key) {
        Span span = preparedSpan("remove");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.remove(key), span);
    }


    /********************* 公共 *************************/

    @Override
    public RedisFuture clientGetname() {
        Span span = preparedSpan("clientGetname");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.clientGetname(), span);
    }

    @Override
    public RedisFuture<String> clientSetname(Object name) {
        Span span = preparedSpan("clientSetname");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.clientSetname(name), span);
    }

    @Override
    public RedisFuture<String> clientKill(String addr) {
        Span span = preparedSpan("clientKill");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.clientKill(addr), span);
    }

    @Override
    public RedisFuture<Long> clientKill(KillArgs killArgs) {
        Span span = preparedSpan("clientKill");
        // Both clientKill overloads share the span name, so the string form and the KillArgs form
        // cannot be told apart in traces.
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(this.targetRedisSentinelAsyncCommands.clientKill(killArgs), span);
    }

    @Override
    public RedisFuture<String> clientPause(long timeout) {
        Span span = preparedSpan("clientPause");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.clientPause(timeout), span);
    }

    @Override
    public RedisFuture<String> clientList() {
        Span span = preparedSpan("clientList");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.clientList(), span);
    }

    @Override
    public RedisFuture<String> info() {
        Span span = preparedSpan("info");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.info(), span);
    }

    @Override
    public RedisFuture<String> info(String section) {
        Span span = preparedSpan("info");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.info(section), span);
    }

    @Override
    public RedisFuture<String> ping() {
        Span span = preparedSpan("ping");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.ping(), span);
    }

    @Override
    public RedisFuture<String> dispatch(ProtocolKeyword protocolKeyword, CommandOutput commandOutput, CommandArgs commandArgs) {
        // These checks run before any span is created, so a null argument throws without touching
        // the tracing context.
        LettuceAssert.notNull(protocolKeyword, "Command type must not be null");
        LettuceAssert.notNull(commandOutput, "CommandOutput type must not be null");
        LettuceAssert.notNull(commandArgs, "CommandArgs type must not be null");

        // Both dispatch overloads report the same span name, whatever the ProtocolKeyword is.
        Span span = preparedSpan("dispatch");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.dispatch(protocolKeyword, commandOutput, commandArgs), span);
    }

    @Override
    public RedisFuture<String> dispatch(ProtocolKeyword protocolKeyword, CommandOutput commandOutput) {
        LettuceAssert.notNull(protocolKeyword, "Command type must not be null");
        LettuceAssert.notNull(commandOutput, "CommandOutput type must not be null");

        Span span = preparedSpan("dispatch");
        return prepareRedisFuture(this.targetRedisSentinelAsyncCommands.dispatch(protocolKeyword, commandOutput), span);
    }

    public void close() {
        // When the target is any other implementation, close does nothing at all: no span is
        // created and the target is not closed.
        if (this.targetRedisSentinelAsyncCommands instanceof RedisSentinelAsyncCommandsImpl) {
            RedisSentinelAsyncCommandsImpl targetRedisSentinelAsyncCommands = (RedisSentinelAsyncCommandsImpl) this.targetRedisSentinelAsyncCommands;
            boolean hasException = false;
            Span span = preparedSpan("close");
            // span.start() returns the span itself, so the scope covers the started span for
            // exactly the duration of the delegate call.
            try (Tracer.SpanInScope ws = this.tracer.withSpanInScope(span.start())) {
                targetRedisSentinelAsyncCommands.close();
            } catch (Exception e) {
                hasException = true;
                span.tag("resultStatus", "error");
                span.error(e);
                // This is a precise rethrow. Because close declares no checked exceptions, only
                // unchecked ones can reach it.
                throw e;
            } finally {
                // The success tag is added in finally only when the catch did not run, so a span
                // never carries both tags.
                if (!hasException) {
                    span.tag("resultStatus", "success");
                }
                span.finish();
            }
        }
    }

    @Override
    public boolean isOpen() {
        boolean hasException = false;
        Span span = preparedSpan("isOpen");
        boolean open;
        // This synchronous call gets a span of its own, so every isOpen probe adds an entry to the
        // trace.
        try (Tracer.SpanInScope ws = this.tracer.withSpanInScope(span.start())) {
            open = this.targetRedisSentinelAsyncCommands.isOpen();
        } catch (Exception e) {
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(e);
            throw e;
        } finally {
            if (!hasException) {
                span.tag("resultStatus", "success");
            }
            span.finish();
        }

        return open;
    }

    @Override
    public StatefulRedisSentinelConnection getStatefulConnection() {
        boolean hasException = false;
        StatefulRedisSentinelConnection statefulConnection;
        Span span = preparedSpan("getStatefulConnection");

        try (Tracer.SpanInScope ws = this.tracer.withSpanInScope(span.start())) {
            statefulConnection = this.targetRedisSentinelAsyncCommands.getStatefulConnection();
        } catch (Exception e) {
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(e);
            throw e;
        } finally {
            if (!hasException) {
                span.tag("resultStatus", "success");
            }
            span.finish();
        }

        return statefulConnection;
    }

    /**
     * Builds an unstarted span that each caller starts. Starting it is a separate step so the
     * synchronous members can start it inside a scope.
     */
    private Span preparedSpan(String methodName) {
        String spanName = SpanNameUtil.toLowerHyphen(PREFIX + methodName);

        // redis操作，设置自定义的 serverInterface
        TsfTracingContext tsfTracingContext = TsfTracingContextHolder.get();
        // Every command overwrites the TSF context's server interface with its own span name, so
        // the context reflects the most recent Redis call.
        tsfTracingContext.setServerInterface(spanName);

        // Brave's nextSpan makes this a child of the span currently in scope, or the root of a new
        // trace if none is in scope.
        Span span = this.tracer.nextSpan().name(spanName);
        span.name(spanName);
        span.tag("level", "Redis");
        span.tag("method", spanName);
        span.kind(Span.Kind.CLIENT);
        span.tag("localComponent", "ms");
        span.tag("remoteComponent", "redis");
        span.remoteServiceName("Redis");
        String host = redisProperties.getHost();
        // Brave's remoteIpAndPort only accepts IP literals. "localhost" is mapped so the endpoint
        // is kept, while any other hostname would be dropped.
        if ("localhost".equals(host)) {
            host = "127.0.0.1";
        }
        span.remoteIpAndPort(host, redisProperties.getPort());
        return span;
    }

    private RedisFuture<String> prepareRedisFuture(RedisFuture<String> future, Span span) {
        // The delegate call has already run by this point, because it is evaluated as the
        // argument. The span's start time is therefore when the future was returned, not when the
        // command was submitted.
        span.start();
        return setCompleteAction(future, span);
    }

    private RedisFuture<String> setCompleteAction(RedisFuture<String> future, Span span) {
        // whenComplete runs the callback right away if the future is already done; otherwise it
        // runs on whichever thread completes it. In both cases the span is finished exactly once.
        future.whenComplete((v, throwable) -> {
            if (throwable != null) {
                span.tag("resultStatus", "error");
                span.error(throwable);
            }
            if (throwable == null) {
                span.tag("resultStatus", "success");
            }
            span.finish();
        });
        // The original future is returned, not the one whenComplete produces, so callers see the
        // command's own result and exception unchanged.
        return future;
    }


}
