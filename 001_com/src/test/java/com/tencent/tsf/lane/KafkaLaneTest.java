/*
 * Starts a Consul agent and an in-JVM Kafka broker, then boots the app with lane handling on and
 * its group set to group-1. Consul says lane-a holds group-1. Three records are sent from the test
 * thread: one in lane-b, one with no lane, one in lane-a. The queue shows which ones the listener
 * received, with the thread's lane and the record's header.
 */
package com.tencent.tsf.lane;

import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.ConsulClient;
import com.tencent.cloud.tsf.lane.service.TsfLaneIdHolder;
import com.tencent.tsf.sleuth.instrument.TracingTestApplication;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * With tsf.lane.kafka.laneOn=true, a record sent inside a lane carries its lane id, and a listener
 * in lane-a takes lane-a's records only, with the record's lane on its thread. Kafka is
 * spring-kafka-test's broker, in this JVM.
 */
class KafkaLaneTest {

    /**
     * Static so the Spring-created listener bean and the test thread share it; blocking, so polls
     * can wait for the consumer thread.
     */
    static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

    static class LaneListener {
        @KafkaListener(topics = "${test.topic}", groupId = "tsf-lane-test")
        public void onRecord(ConsumerRecord<String, String> record) {
            // lastHeader picks the newest value if the header was added more than once.
            Header header = record.headers().lastHeader("tsf_laneId");
            // Entries read as value@threadLane/headerLane, for example "a@lane-a/lane-a".
            RECEIVED.add(record.value() + "@" + TsfLaneIdHolder.getLaneId() + "/" + (header == null ? null : new String(header.value())));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void listenerTakesItsLaneOnly() throws Exception {
        // A fresh topic per run keeps records from earlier runs out of the queue.
        String topic = "tsf-" + UUID.randomUUID();
        // the node's lanes, read at its start (it makes no HTTP call)
        ConsulAgentStandIn consul = new ConsulAgentStandIn();
        // Port 0 lets the agent take a free port.
        consul.start(0);
        // lane-a lists group-1, the same group passed as tsf_group_id below, which makes this node
        // active in lane-a.
        new ConsulClient("127.0.0.1", consul.getPort()).setKVValue("lane/info/lane-a", "{\"laneId\": \"lane-a\", \"groupIdList\": [\"group-1\"]}");
        // One broker on a free port, with the topic created up front.
        EmbeddedKafkaBroker kafka = new EmbeddedKafkaBroker(1, false, topic).kafkaPorts(0);
        kafka.afterPropertiesSet();
        try (ConfigurableApplicationContext context = TracingTestApplication.run(LaneListener.class, "test.topic=" + topic,
                "spring.kafka.bootstrap-servers=" + kafka.getBrokersAsString(), "spring.kafka.consumer.auto-offset-reset=earliest",
                "tsf.lane.kafka.laneOn=true", "tsf_consul_ip=127.0.0.1", "tsf_consul_port=" + consul.getPort(), "tsf_group_id=group-1")) {
            KafkaTemplate<Object, Object> template = context.getBean(KafkaTemplate.class);
            // This record goes out in lane-b, where the node is not active, so it must not arrive.
            TsfLaneIdHolder.setLaneId("lane-b");
            template.send(topic, "b").get();
            TsfLaneIdHolder.removeLaneId();
            // Sent with no lane, so it must not arrive either.
            template.send(topic, "main").get();
            TsfLaneIdHolder.setLaneId("lane-a");
            template.send(topic, "key", "a").get();
            // Clears the lane from the test thread so later code on it runs outside any lane.
            TsfLaneIdHolder.removeLaneId();
            // Waits up to 30 seconds for the first record; earliest offset reset lets the listener
            // see records sent before it joined.
            assertThat(RECEIVED.poll(30, TimeUnit.SECONDS)).isEqualTo("a@lane-a/lane-a");
            // Nothing more may arrive within one second, so the lane-b and lane-less records were
            // filtered out.
            assertThat(RECEIVED.poll(1, TimeUnit.SECONDS)).isNull();
        } finally {
            kafka.destroy();
            consul.stop();
        }
    }
}
