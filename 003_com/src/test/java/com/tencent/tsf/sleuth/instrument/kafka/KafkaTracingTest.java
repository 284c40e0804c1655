/*
 * Runs one Kafka send against a single-broker Kafka started in this JVM on a fresh random topic.
 * It then finds the span whose kafka.topic tag names that topic and checks that it is a PRODUCER
 * span tagged success. The broker is destroyed in finally even when the context fails to start.
 */
package com.tencent.tsf.sleuth.instrument.kafka;

import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.get;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.span;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.tag;
import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.JsonObject;
import com.tencent.tsf.sleuth.instrument.TracingTestApplication;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * A Kafka send gives a producer span that the SDK's send callback finishes with its result. Kafka is
 * spring-kafka-test's broker, in this JVM.
 */
class KafkaTracingTest {

    @Test
    @SuppressWarnings("unchecked")
    void sendsGiveSpans() throws Exception {
        String topic = "tsf-" + UUID.randomUUID();
        // One broker, no controlled shutdown, with the topic created up front; kafkaPorts(0) lets
        // the OS pick the port, which getBrokersAsString() then reports for the bootstrap servers.
        EmbeddedKafkaBroker kafka = new EmbeddedKafkaBroker(1, false, topic).kafkaPorts(0);
        kafka.afterPropertiesSet();
        try (ConfigurableApplicationContext context = TracingTestApplication.run(Object.class,
                "spring.kafka.bootstrap-servers=" + kafka.getBrokersAsString())) {
            KafkaTemplate<Object, Object> template = context.getBean(KafkaTemplate.class);
            // get() waits for the broker's acknowledgement, so the send has completed before the
            // context is closed and the span is looked up.
            template.send(topic, "hello").get();
        } finally {
            kafka.destroy();
        }
        // The lookup runs only after the context has closed, and matching on the random topic
        // keeps spans from other sends out.
        JsonObject span = span(s -> topic.equals(tag(s, "kafka.topic")));
        assertThat(get(span, "kind")).isEqualTo("PRODUCER");
        assertThat(tag(span, "resultStatus")).isEqualTo("success");
    }
}
