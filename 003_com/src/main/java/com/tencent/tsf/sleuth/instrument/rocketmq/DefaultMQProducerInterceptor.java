/*
 * Wraps calls on a RocketMQ producer so that each "send" or "sendOneway" call with a Message
 * argument runs inside a new client span. Before the real call proceeds, that span's trace context
 * is written into the message's properties. Other methods, and calls without a Message argument,
 * pass straight through untraced. The span is tagged with the topic and the name server endpoint.
 * It is marked success or error and finished in the finally block, whether the send returns or
 * throws.
 */
package com.tencent.tsf.sleuth.instrument.rocketmq;

import brave.Span;
import brave.Tracer;
import brave.Tracing;
import brave.propagation.TraceContext;

import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.springframework.cloud.sleuth.internal.SpanNameUtil;

/**
 * DefaultMQProducer 消息发送拦截器 Intercept send function of DefaultMQProducer
 */
public class DefaultMQProducerInterceptor implements MethodInterceptor {
    private static final Log log = LogFactory.getLog(DefaultMQProducerInterceptor.class);

    private Tracing tracing;
    private DefaultMQProducer defaultMQProducer;
    /**
     * Built once from the tracing propagation; it writes trace headers into a message's property
     * map through RocketMQPropagation.SETTER.
     */
    private TraceContext.Injector<Map<String, String>> injector;

    public DefaultMQProducerInterceptor(DefaultMQProducer defaultMQProducer, Tracing tracing) {
        this.defaultMQProducer = defaultMQProducer;
        this.tracing = tracing;
        this.injector = tracing.propagation().injector(RocketMQPropagation.SETTER);
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        String methodName = invocation.getMethod().getName();
        if ("send".equals(methodName) || "sendOneway".equals(methodName)) {
            Message message = getMessage(invocation);
            if (message == null) {
                return invocation.proceed();
            }
            // The converted name serves as both the span name and the "method" tag, so sendOneway
            // is recorded in its lower-hyphen form.
            methodName = SpanNameUtil.toLowerHyphen(methodName);
            Span span = startOrContinueRenamedSpan(methodName);
            boolean hasExecption = false;
            // start() is called here, and the scope makes the span current while proceed runs, so
            // tracing inside the send sees it as parent.
            try (Tracer.SpanInScope ws = tracing.tracer().withSpanInScope(span.start())) {
                span.tag("level", "rocketmq");
                span.tag("method", methodName);
                span.kind(Span.Kind.CLIENT);
                span.tag("localComponent", "ms");
                span.tag("remoteComponent", "rocketmq");
                span.tag("remoteInterface", message.getTopic());
                span.remoteServiceName("rocketmq");
                // Only the first entry of a semicolon-separated list is used:
                // "host1:9876;host2:9876" gives "host1:9876", which then splits into host1 and
                // port 9876. A null address becomes "", which splits into one part and records no
                // endpoint.
                String namesrvAddr = defaultMQProducer.getNamesrvAddr() == null ? "" : defaultMQProducer.getNamesrvAddr().split(";")[0];
                if (namesrvAddr.split(":").length < 2) {
                    // Name server address unset here or without a port: no remote endpoint is recorded.
                } else if (namesrvAddr.contains("localhost")) {
                    // A localhost name server is recorded under the producer's client IP, keeping
                    // the configured port.
                    span.remoteIpAndPort(defaultMQProducer.getClientIP(), Integer.valueOf(namesrvAddr.split(":")[1]));
                } else {
                    span.remoteIpAndPort(namesrvAddr.split(":")[0], Integer.valueOf(namesrvAddr.split(":")[1]));
                }
                span.tag("localInterface", "defaultMQProducerImpl." + methodName);
                // Injection must come before proceed so the headers travel with the message;
                // MessageListenerInterceptor reads them back from the properties with
                // RocketMQPropagation.GETTER.
                injector.inject(span.context(), message.getProperties());
                return invocation.proceed();
            } catch (Exception e) {
                hasExecption = true;
                // Falls back to toString() when the exception has no message; the original
                // exception is rethrown unchanged.
                String message1 = getExceptionMessage(e);
                if (message1 != null) {
                    span.tag("error", message1);
                }
                throw e;
            } finally {
                // The finally block also runs after a normal return, so each intercepted send ends
                // with a resultStatus tag and a finished span.
                if (!hasExecption) {
                    span.tag("resultStatus", "success");
                } else {
                    span.tag("resultStatus", "error");
                }
                span.finish();
            }
        } else {
            return invocation.proceed();
        }
    }

    /**
     * nextSpan() makes a child of the current span if one is in scope, otherwise a new trace; the
     * span is only named here and started later in invoke.
     */
    private Span startOrContinueRenamedSpan(String spanName) {
        Span span = tracing.tracer().nextSpan().name(spanName);
        span.name(spanName);
        return span;
    }

    /**
     * Takes the first Message argument in parameter order; returning null makes invoke skip
     * tracing.
     */
    private Message getMessage(MethodInvocation invocation) {
        Object[] arguments = invocation.getArguments();
        for (Object argument : arguments) {
            if (argument instanceof Message) {
                return (Message) argument;
            }
        }
        return null;
    }

    private String getExceptionMessage(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

}
