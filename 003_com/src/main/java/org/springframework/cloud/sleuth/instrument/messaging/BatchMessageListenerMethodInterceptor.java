/*
 * Wraps a Spring Kafka batch listener's onMessage. The first argument that is a non-empty list of
 * ConsumerRecords is taken as the batch. Each record is paired with a client span taken from
 * TracingConsumer's queue, matched on its B3 trace and span id headers, plus a server span joined
 * from the record through KafkaTracing. The record's B3 headers are read before the join and added
 * back after it, then every header whose key contains "B3" is stripped once the listener ends. All
 * spans are tagged success or error and finished after the listener returns or throws.
 */
package org.springframework.cloud.sleuth.instrument.messaging;

import brave.Span;
import brave.Tracer;
import brave.internal.HexCodec;
import brave.kafka.clients.KafkaTracing;
import brave.kafka.clients.TracingConsumer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.springframework.kafka.listener.BatchMessageListener;

/**
 * Intercept onMessage of BatchMessageListener, creating server spans for the consumed records
 */
class BatchMessageListenerMethodInterceptor<T extends BatchMessageListener> implements MethodInterceptor {

    private static final Log log = LogFactory.getLog(BatchMessageListenerMethodInterceptor.class);

    private final KafkaTracing kafkaTracing;

    private final Tracer tracer;

    BatchMessageListenerMethodInterceptor(KafkaTracing kafkaTracing, Tracer tracer) {

        this.kafkaTracing = kafkaTracing;
        this.tracer = tracer;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {

        boolean hasException = false;

        if (!"onMessage".equals(invocation.getMethod().getName())) {
            return invocation.proceed();
        }
        Object[] arguments = invocation.getArguments();

        //Find the consumerRecord from the parameter of onMessage
        Optional<Object> record = Arrays.stream(arguments).filter(o -> {

            // Only the first element is checked, and empty lists are rejected because they have no
            // first element to check.
            if (o instanceof List && ((List<?>) o).size() != 0) {

                return ((List<?>) o).get(0) instanceof ConsumerRecord<?, ?>;
            }
            return false;
        }).findFirst();

        if (!record.isPresent()) {
            return invocation.proceed();
        }

        List<Span> serverSpans = new ArrayList<>();
        List<Span> clientSpans = new ArrayList<>();

        @SuppressWarnings("unchecked")
        List<ConsumerRecord<?, ?>> records = (List<ConsumerRecord<?, ?>>) record.get();

        for (ConsumerRecord<?, ?> consumerRecord : records) {

            // A record with no matching queued client span is skipped entirely, so it gets no
            // server span either.
            Span clientSpan = findClientSpan(consumerRecord);
            if (Objects.isNull(clientSpan)) {
                continue;
            }

            clientSpans.add(clientSpan);
            // The B3 headers are read before joinSpan and added back after it, so they are on the
            // record while the listener runs.
            Map<String, String> newB3Header = getB3HeaderFromConsumerRecord(consumerRecord);
            Span spanOrigin = kafkaTracing.joinSpan(consumerRecord);
            // When joining fails, the already-claimed client span is still tagged and finished
            // below, just without a server span.
            if (spanOrigin == null) {
                continue;
            }
            // Every server span starts before the listener is called, so each one covers the whole
            // batch rather than its own record.
            Span span = spanOrigin.name("on-message").start();
            span.kind(Span.Kind.SERVER);
            span.remoteServiceName("kafka");
            span.tag("localComponent", "ms");
            span.tag("remoteInterface", consumerRecord.topic());
            serverSpans.add(span);
            addB3HeaderToConsumerRecord(newB3Header, consumerRecord);
        }

        try {
            return invocation.proceed();
        } catch (RuntimeException | Error e) {
            // Uses the exception's simple class name when it has no message; the same text is
            // tagged on both server and client spans.
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            serverSpans.forEach(span -> span.tag("error", message));
            clientSpans.forEach(span -> span.tag("error", message));
            hasException = true;
            throw e;
        } finally {
            // Removes every header whose key contains "B3", including the ones added back above,
            // whether the listener succeeded or threw.
            records.forEach(this::removeB3HeaderFromConsumerRecord);
            if (hasException) {
                serverSpans.forEach(span -> span.tag("resultStatus", "error"));
                clientSpans.forEach(span -> span.tag("resultStatus", "error"));
            } else {
                serverSpans.forEach(span -> span.tag("resultStatus", "success"));
                clientSpans.forEach(span -> span.tag("resultStatus", "success"));
            }
            serverSpans.forEach(Span::finish);
            clientSpans.forEach(Span::finish);
            serverSpans.clear();
            clientSpans.clear();
            // Passing null clears any current span from this thread's context.
            tracer.withSpanInScope(null);
        }
    }

    private void addB3HeaderToConsumerRecord(Map<String, String> b3Header, ConsumerRecord<?, ?> consumerRecord) {
        if (b3Header == null || b3Header.isEmpty()) {
            return;
        }
        b3Header.forEach((key, value) -> consumerRecord.headers().add(key, value.getBytes(StandardCharsets.UTF_8)));
    }

    private void removeB3HeaderFromConsumerRecord(ConsumerRecord<?, ?> consumerRecord) {
        Iterator<Header> headerIterator = consumerRecord.headers().iterator();
        while (headerIterator.hasNext()) {
            Header header = headerIterator.next();
            // This is a case-sensitive substring match: "X-B3-TraceId" matches, but a lowercase
            // "b3" key would not.
            if (header.key().contains("B3")) {
                headerIterator.remove();
            }
        }
    }

    /**
     * Returns null when there are no headers or parsing fails, and an empty map when there are
     * headers but none contain "B3".
     */
    private Map<String, String> getB3HeaderFromConsumerRecord(ConsumerRecord<?, ?> consumerRecord) {
        if (consumerRecord == null || consumerRecord.headers() == null) {
            return null;
        }

        try {
            Headers headers = consumerRecord.headers();
            Iterator<Header> headersIterator = headers.iterator();
            if (!headersIterator.hasNext()) {
                return null;
            }

            Map<String, String> result = new HashMap<>();

            while (headersIterator.hasNext()) {

                Header header = headersIterator.next();

                if (header.key().contains("B3")) {
                    result.put(header.key(), new String(header.value(), StandardCharsets.UTF_8));
                }

            }

            return result;
        } catch (Exception e) {
            log.debug("parse ConsumerRecord b3 header error: ", e);
            return null;
        }
    }

    /**
     * Returns null unless both X-B3-TraceId and X-B3-SpanId are present. The trace id is compared
     * to traceIdString(), and the span id to the lower-hex form of the span's id.
     */
    private Span findClientSpan(ConsumerRecord<?, ?> consumerRecord) {
        Map<String, String> b3Header = getB3HeaderFromConsumerRecord(consumerRecord);
        if (b3Header == null || b3Header.isEmpty()) {
            return null;
        }

        String traceIdString = b3Header.getOrDefault("X-B3-TraceId", null);
        String spanIdString = b3Header.getOrDefault("X-B3-SpanId", null);

        if (Objects.isNull(traceIdString) || Objects.isNull(spanIdString)) {
            return null;
        }

        Iterator<Span> spanIterator = TracingConsumer.getQueue().iterator();

        while (spanIterator.hasNext()) {
            Span clientSpan = spanIterator.next();
            if (clientSpan.context().traceIdString().equals(traceIdString) && spanIdString.equals(HexCodec.toLowerHex(clientSpan.context().spanId()))){
                // Removing the match from the shared queue means each client span is claimed by
                // one record only; the first match in queue order wins.
                spanIterator.remove();
                return clientSpan;
            }
        }

        return null;
    }
}
