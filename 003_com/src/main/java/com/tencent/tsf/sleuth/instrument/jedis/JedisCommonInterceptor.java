/*
 * Wraps each intercepted Jedis call in a Brave client span. invoke asks preparedSpan for a span,
 * runs the call with that span in scope, tags resultStatus as success or error, and finishes it.
 * preparedSpan names the span after the method in lower-hyphen form and records that name as the
 * server interface on the current TsfTracingContext. It also tags the arguments through buildArgs
 * and sets the remote address from the target's Client.
 */
package com.tencent.tsf.sleuth.instrument.jedis;

import java.nio.charset.StandardCharsets;

import brave.Span;
import brave.Tracer;
import brave.Tracing;

import com.tencent.tsf.sleuth.context.TsfTracingContext;
import com.tencent.tsf.sleuth.context.TsfTracingContextHolder;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.sleuth.internal.SpanNameUtil;

import redis.clients.jedis.Client;
import redis.clients.jedis.Jedis;

public class JedisCommonInterceptor implements MethodInterceptor {

    private static final Log log = LogFactory.getLog(JedisCommonInterceptor.class);

    private Tracing tracing;

    public JedisCommonInterceptor(Tracing tracing) {
        this.tracing = tracing;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // Lets the finally block tell a normal return from a caught exception, so that it tags
        // success only when nothing was caught.
        boolean hasException = false;
        Span span = preparedSpan(invocation);
        // A null span means preparation failed, so the call runs untraced rather than failing.
        if (null == span) {
            return invocation.proceed();
        }
        // The span is started here and put in scope for the call. The try-with-resources closes
        // the scope before finally finishes the span.
        try (Tracer.SpanInScope ws = this.tracing.tracer().withSpanInScope(span.start())) {
            return invocation.proceed();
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
    }

    /**
     * Returns null on any exception while building the span, for example when getThis() is not a
     * Jedis and the cast fails.
     */
    private Span preparedSpan(MethodInvocation invocation) {
        String methodName;
        Object[] arguments;
        String spanName;
        try {
            methodName = invocation.getMethod().getName();
            arguments = invocation.getArguments();
            spanName = SpanNameUtil.toLowerHyphen(methodName);
            TsfTracingContext tsfTracingContext = TsfTracingContextHolder.get();
            tsfTracingContext.setServerInterface(spanName);
            Span span = tracing.tracer().nextSpan().name(spanName);
            span.name(spanName);
            span.tag("level", "Redis");
            span.tag("method", spanName);
            String args = buildArgs(arguments);
            if (args != null) {
                span.tag("arguments", args);
            }
            span.kind(Span.Kind.CLIENT);
            span.tag("localComponent", "ms");
            span.tag("remoteComponent", "redis");
            span.remoteServiceName("Redis");
            Jedis jedis = (Jedis)invocation.getThis();
            Client client = jedis.getClient();
            String host = client.getHost();
            int port = client.getPort();
            // Brave's remoteIpAndPort takes an IP literal, so the common host name "localhost" is
            // turned into its loopback address first.
            if ("localhost".equals(host)) {
                host = "127.0.0.1";
            }
            span.remoteIpAndPort(host, port);
            return span;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("sleuth jedis error.", e);
            }
            return null;
        }
    }

    /**
     * Joins the arguments with commas: byte arrays are decoded as UTF-8 and nested Object arrays
     * are joined recursively. For example, {bytes of "k1", 30} gives "k1,30". It returns null for
     * a null or empty array, so no arguments tag is set.
     */
    private String buildArgs(Object[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (Object arg : args) {
            stringBuffer.append(arg instanceof byte[] ? new String((byte[]) arg, StandardCharsets.UTF_8)
                    : arg instanceof Object[] ? buildArgs((Object[]) arg) : arg.toString());
            stringBuffer.append(",");
        }
        // Drops the trailing comma. The empty check above ensures there is at least one.
        return stringBuffer.substring(0, stringBuffer.length() - 1);
    }
}
