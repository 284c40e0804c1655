/*
 * Starts an in-process RocketMQ name server and broker for a random topic and a local Consul
 * agent. It then boots the application with a producer and a push consumer on that topic, with
 * lanes on. One message is sent; the test waits up to 30 seconds for the listener to put it on
 * RECEIVED and checks that a b3 property travelled with it. Finally it finds the send span by
 * topic and, within that span's trace, requires the consumer-side topic hop and both
 * consumemessage spans.
 */
package com.tencent.tsf.sleuth.instrument.rocketmq;

import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.get;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.span;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.spans;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.tag;
import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.JsonObject;
import com.tencent.tsf.sleuth.instrument.RocketMQTestServer;
import com.tencent.tsf.sleuth.instrument.TracingTestApplication;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * A RocketMQ send and its consumption give client and server spans of one trace, joined through
 * the message properties. The name server and broker run in this JVM (RocketMQTestServer).
 */
class RocketMQTracingTest {

    /**
     * Static so the listener, which is created with new rather than by Spring, and the test share
     * one queue; its blocking poll lets the test wait for the first delivery.
     */
    static final BlockingQueue<MessageExt> RECEIVED = new LinkedBlockingQueue<>();

    static class Listener implements MessageListenerConcurrently {
        @Override
        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> messages, ConsumeConcurrentlyContext context) {
            // Each delivered batch is acknowledged at once; CONSUME_SUCCESS tells the client not
            // to redeliver it.
            RECEIVED.addAll(messages);
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
    }

    @Configuration
    static class Clients {

        /**
         * start and shutdown tie the client's life to the context, so closing the context stops
         * the producer and consumer before the finally block stops the broker.
         */
        @Bean(initMethod = "start", destroyMethod = "shutdown")
        DefaultMQProducer mqProducer(@Value("${test.namesrv}") String namesrv) {
            DefaultMQProducer producer = new DefaultMQProducer("tsf-test-producer");
            producer.setNamesrvAddr(namesrv);
            return producer;
        }

        @Bean(initMethod = "start", destroyMethod = "shutdown")
        DefaultMQPushConsumer mqConsumer(@Value("${test.namesrv}") String namesrv, @Value("${test.topic}") String topic) throws Exception {
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("tsf-test-consumer");
            consumer.setNamesrvAddr(namesrv);
            // The topic is new for each run, so reading from the first offset also picks up a
            // message sent before the consumer finished joining.
            consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
            consumer.subscribe(topic, "*");
            consumer.registerMessageListener(new Listener());
            return consumer;
        }
    }

    @Test
    void sendAndConsumeGiveJoinedSpans() throws Exception {
        // The first eight characters of a UUID are hex digits, giving a short topic name that
        // differs per run.
        String topic = "tsf-" + UUID.randomUUID().toString().substring(0, 8);
        RocketMQTestServer rocketmq = new RocketMQTestServer(topic);
        ConsulAgentStandIn consul = new ConsulAgentStandIn();
        // Started on port 0; the port it ends up on is read back with getPort() for
        // tsf_consul_port.
        consul.start(0);
        // with lanes on, the producer bean is the lane aspect's proxy
        try (ConfigurableApplicationContext context = TracingTestApplication.run(Clients.class,
                "test.namesrv=" + rocketmq.getNamesrvAddr(), "test.topic=" + topic, "tsf.lane.rocketmq.lane-on=true",
                "tsf_consul_ip=127.0.0.1", "tsf_consul_port=" + consul.getPort())) {
            context.getBean(DefaultMQProducer.class).send(new Message(topic, "hello".getBytes(StandardCharsets.UTF_8)));
            // poll returns null if nothing is consumed within 30 seconds, and the next assertion
            // turns that into a failure.
            MessageExt received = RECEIVED.poll(30, TimeUnit.SECONDS);
            assertThat(received).isNotNull();
            // The b3 entry shows the trace context was written into the message properties on
            // send, which is what lets the consumer side join the producer's trace.
            assertThat(received.getProperties()).containsKey("b3");
        } finally {
            // Try-with-resources closes the context before finally runs, so the clients shut down
            // before the servers they talk to.
            rocketmq.stop();
            consul.stop();
        }
        // The send span is found by its name and by the topic as its remote interface; its trace
        // id then selects the consumer-side spans.
        JsonObject send = span(s -> "send".equals(get(s, "name")) && topic.equals(tag(s, "remoteInterface")));
        assertThat(get(send, "kind")).isEqualTo("CLIENT");
        assertThat(tag(send, "resultStatus")).isEqualTo("success");
        // The consumer spans checked below must carry this same trace id for the join through the
        // message properties to count.
        String traceId = get(send, "traceId");
        // on the consumer side, in the same trace: the hop through RocketMQ and the listener's call
        // (span names are kept in lower case)
        assertThat(spans(s -> traceId.equals(get(s, "traceId")))).extracting(s -> get(s, "name") + " " + get(s, "kind"))
                .contains(topic + " SERVER", "consumemessage CLIENT", "consumemessage SERVER");
    }
}
