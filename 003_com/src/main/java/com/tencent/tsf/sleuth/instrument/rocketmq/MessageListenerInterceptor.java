/*
 * Traces a RocketMQ push consumer's listener call. Each message in the batch whose properties
 * carry a trace context gets a broker server span, started and finished at once, and a consumer
 * client span that is its child and stays open. The open client spans are stored in a static map,
 * keyed by the last one's context. A server span joined to that context then wraps the listener
 * call. When the call ends, it and every client span of the batch are tagged success or error,
 * finished, and removed from the map. Batches with no trace context run untraced.
 */
package com.tencent.tsf.sleuth.instrument.rocketmq;

import brave.Span;
import brave.SpanCustomizer;
import brave.SpanCustomizerShield;
import brave.Tracer;
import brave.Tracing;
import brave.propagation.TraceContext;
import brave.propagation.TraceContextOrSamplingFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.tsf.core.exception.TsfContextException;

/**
 * Intercept function of messageListener
 */
public class MessageListenerInterceptor implements MethodInterceptor {
    private static final Log log = LogFactory.getLog(MessageListenerInterceptor.class);

    private Tracing tracing;
    private DefaultMQPushConsumer defaultMQPushConsumer;
    private TraceContext.Extractor<Map<String, String>> extractor;
    /**
     * Static, so all interceptor instances share it; an entry lives only from extractSpan until
     * the finally block of the same invoke removes it.
     */
    private static ConcurrentHashMap<TraceContext, ArrayList<Span>> holder = new ConcurrentHashMap<>() ;
    /**
     * Written in extractSpan and read by setConsumerServerSpan, so the server span's
     * remoteInterface is the topic of the last traced message in the batch.
     */
    private String topic;

    public MessageListenerInterceptor(DefaultMQPushConsumer defaultMQPushConsumer, Tracing tracing) {
        this.tracing = tracing;
        this.defaultMQPushConsumer = defaultMQPushConsumer;
        this.extractor = tracing.propagation().extractor(RocketMQPropagation.GETTER);

    }

    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        boolean hasException = false;
        TraceContext traceContext;
        List<MessageExt> messageExtList;
        Object[] arguments = methodInvocation.getArguments();
        // The first argument is taken as the message list; a null list proceeds untraced.
        messageExtList = (List) arguments[0];
        if (messageExtList == null) {
            return methodInvocation.proceed();
        }
        Span consumerServerSpan = null;
        // The lock keeps extraction, which writes the topic field, and setConsumerServerSpan,
        // which reads it, from interleaving with another batch on the same instance.
        synchronized (this) {
            traceContext = extractSpan(messageExtList); // Extract the previous layer of span, report it, and return the trace context of the previous layer
            if (traceContext != null) {
                // Joined to the context of the last consumer client span, which is also the map
                // key used just below.
                consumerServerSpan = tracing.tracer().joinSpan(traceContext); // Create second layer server span
                setConsumerServerSpan(consumerServerSpan);
            }
        }
        if (traceContext == null) {
            return methodInvocation.proceed();
        }
        // Holds every client span extractSpan started for this batch, not just the one whose
        // context is the key.
        ArrayList<Span> consumerClientSpan = holder.get(traceContext);
        // The server span starts here and stays current while the listener runs.
        try (Tracer.SpanInScope ws = tracing.tracer().withSpanInScope(consumerServerSpan.start())) {
            return methodInvocation.proceed();
        } catch (Exception e) {
            hasException = true;
            consumerServerSpan.tag("resultStatus", "error");
            consumerServerSpan.error(e);
            // Each client span of the batch gets the same error as the server span, because the
            // listener handles the messages together.
            for (Span span2: consumerClientSpan){
                span2.tag("resultStatus", "error");
                span2.error(e);
            }
            throw e;
        } finally {
            if (!hasException) {
                consumerServerSpan.tag("resultStatus", "success");
                for (Span span1: consumerClientSpan){
                    span1.tag("resultStatus", "success");
                }
            }
            // Finishing each span exactly once and then removing the entry keeps the static map
            // from holding spans of completed batches.
            consumerServerSpan.finish();
            for (Span span: consumerClientSpan) {
                span.finish();
            }
            holder.remove(traceContext);
        }
    }

    // Extract the previous layer of span and return the trace context of the previous layer, report the span
    private TraceContext extractSpan(List<MessageExt> messageExtList) throws TsfContextException {
        // Holds the client spans started in this call; it is put into holder only if at least one
        // message yielded a context.
        ArrayList<Span> consumerSpanList = new ArrayList<>();
        try {
            // Each message carrying a trace context gets its own rocketmq server span and consumer client span;
            // the context of the last such message is returned
            TraceContextOrSamplingFlags extract = null;
            TraceContext context = null;
            for (MessageExt messageExt : messageExtList){
                Map<String, String> properties = messageExt.getProperties();
                if (properties == null) {
                    continue;
                }
                // Messages without properties or without an extractable context are skipped. For
                // example, in a batch of three where only the first and third carry context, two
                // client spans are started and the third's context is returned.
                extract = extractor.extract(properties);
                if (extract == null || extract.context() == null){
                    continue;
                }
                // Started and finished at once, so this span only marks the broker hop and has
                // almost no duration.
                Span rocketmqSpan = tracing.tracer().joinSpan(extract.context()); // Create first layer(rocketmq) server span
                rocketmqSpan.start();
                setRocketMQServerSpan(rocketmqSpan, messageExt.getTopic());
                rocketmqSpan.finish();

                // newChild makes the client span a child of the producer's span carried in the
                // message, and it stays open until invoke finishes it.
                Span consumerClientSpan = tracing.tracer().newChild(extract.context()); // Create first layer(rocketmq consumer) client span
                context = consumerClientSpan.context();

                topic = messageExt.getTopic();
                setConsumerClientSpan(consumerClientSpan, topic);
                consumerClientSpan.start();
                consumerSpanList.add(consumerClientSpan);
            }
            if (context != null){
                holder.put(context, consumerSpanList);
            }
            return context;
        } catch (Exception e) {
            // Any failure becomes a TsfContextException carrying only the message; invoke does not
            // catch it, so the listener is not called.
            throw new TsfContextException(e.getMessage());
        }

    }

    private void setRocketMQServerSpan(Span span, String topic) {
        // The span is named after the topic; the endpoint and tags below apply only when the
        // customizer is a SpanCustomizerShield.
        span.name(topic).kind(Span.Kind.SERVER).tag("rocketmq.topic", topic);
        SpanCustomizer customizerTemp = span.customizer();
        // Only a SpanCustomizerShield can set the local endpoint. Any other customizer returns here,
        // which also skips the tags below.
        if (!(customizerTemp instanceof SpanCustomizerShield)) {
            return;
        }
        SpanCustomizerShield customizer = (SpanCustomizerShield) customizerTemp;
        customizer.localServiceName("rocketmq");
        // Same parsing as on the producer side: first semicolon entry only, and nothing recorded
        // when there is no host:port pair.
        String namesrvAddr = defaultMQPushConsumer.getNamesrvAddr() == null ? "" : defaultMQPushConsumer.getNamesrvAddr().split(";")[0];
        if (namesrvAddr.split(":").length < 2) {
            // Name server address unset here or without a port: no local endpoint is recorded.
        } else if (namesrvAddr.contains("localhost")) {
            // A localhost name server is recorded under the consumer's client IP with the
            // configured port.
            customizer.localIp(defaultMQPushConsumer.getClientIP());
            customizer.localPort(Integer.valueOf(namesrvAddr.split(":")[1]));
        } else {
            customizer.localIp(namesrvAddr.split(":")[0]);
            customizer.localPort(Integer.valueOf(namesrvAddr.split(":")[1]));
        }
        span.tag("localComponent", "rocketmq");
        span.tag("remoteComponent", "ms");
        span.tag("localInterface", topic);
        span.tag("resultStatus","success");
    }

    private void setConsumerClientSpan(Span span, String topic) {
        // Marked success up front; invoke overwrites resultStatus with error when the listener
        // throws.
        span.name("consumeMessage").kind(Span.Kind.CLIENT).tag("rocketmq.topic", topic);
        span.remoteServiceName("rocketmq");
        span.tag("remoteComponent", "rocketmq");
        span.tag("localComponent", "ms");
        span.tag("remoteInterface", topic);
        span.tag("resultStatus","success");
    }

    private void setConsumerServerSpan(Span span) {
        // resultStatus is not set here; invoke adds it after the listener call.
        span.name("consumeMessage").kind(Span.Kind.SERVER);
        span.remoteServiceName("rocketmq");
        span.tag("localComponent", "ms");
        span.tag("remoteInterface", topic);
    }

}
