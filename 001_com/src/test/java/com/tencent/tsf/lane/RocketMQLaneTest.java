package com.tencent.tsf.lane;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ecwid.consul.v1.ConsulClient;
import com.tencent.cloud.tsf.lane.service.TsfLaneIdHolder;
import com.tencent.tsf.lane.instrument.rocketmq.RocketMQProducerLaneAspect;
import com.tencent.tsf.sleuth.instrument.RocketMQTestServer;
import com.tencent.tsf.sleuth.instrument.TracingTestApplication;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * With tsf.lane.rocketmq.lane-on, a message sent inside a lane carries its lane id, and a consumer
 * in lane-a (its group is in lane-a) takes lane-a's messages and, with lane-consume-main, main ones,
 * consuming each with the message's lane on its thread. RocketMQ runs in this JVM.
 */
class RocketMQLaneTest {

    /**
     * Filled by the consumer thread and drained by the test thread. Each entry has the form
     * body@threadLaneId/tsf_laneId property, e.g. a@lane-a/lane-a.
     */
    static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

    @RocketMQMessageListener(topic = "${test.topic}", consumerGroup = "tsf-lane-test-consumer")
    static class LaneListener implements RocketMQListener<MessageExt> {
        @Override
        public void onMessage(MessageExt message) {
            RECEIVED.add(new String(message.getBody()) + "@" + TsfLaneIdHolder.getLaneId() + "/" + message.getUserProperty("tsf_laneId"));
        }
    }

    @Configuration
    static class Listeners {
        @Bean
        LaneListener laneListener() {
            return new LaneListener();
        }
    }

    @Test
    void consumerTakesItsLaneAndMain() throws Throwable {
        // A fresh topic for each run, taken as eight characters of a random UUID, so messages left
        // on the server by another run are not received here.
        String topic = "tsf-" + UUID.randomUUID().toString().substring(0, 8);
        // the node's lanes, read at its start (it makes no HTTP call)
        ConsulAgentStandIn consul = new ConsulAgentStandIn();
        consul.start(0);
        // group-1 is the group id the context below starts with, so this entry puts the consumer
        // in lane-a; it has to be written before that context starts.
        new ConsulClient("127.0.0.1", consul.getPort()).setKVValue("lane/info/lane-a", "{\"laneId\": \"lane-a\", \"groupIdList\": [\"group-1\"]}");
        RocketMQTestServer rocketmq = new RocketMQTestServer(topic);
        // tsf_group_id=group-1 ties the app to the lane-a entry, and lane-consume-main=true is
        // what lets the untagged message through besides lane-a's.
        try (ConfigurableApplicationContext context = TracingTestApplication.run(Listeners.class, "test.topic=" + topic,
                "rocketmq.name-server=" + rocketmq.getNamesrvAddr(), "rocketmq.producer.group=tsf-lane-test-producer",
                "tsf.lane.rocketmq.lane-on=true", "tsf_consul_ip=127.0.0.1", "tsf_consul_port=" + consul.getPort(), "tsf_group_id=group-1", "tsf.lane.rocketmq.lane-consume-main=true")) {
            RocketMQTemplate template = context.getBean(RocketMQTemplate.class);
            // Sent in lane-b, which this consumer is not in, so it must never arrive.
            TsfLaneIdHolder.setLaneId("lane-b");
            template.syncSend(topic, "b");
            // Removed before the next send, so that message goes out without a lane.
            TsfLaneIdHolder.removeLaneId();
            template.syncSend(topic, "main");
            TsfLaneIdHolder.setLaneId("lane-a");
            template.syncSend(topic, "a");
            TsfLaneIdHolder.removeLaneId();
            // The first wait is long enough for the consumer to start; arrival order is not fixed,
            // hence the any-order check.
            List<String> received = List.of(RECEIVED.poll(30, TimeUnit.SECONDS), RECEIVED.poll(10, TimeUnit.SECONDS));
            assertThat(received).containsExactlyInAnyOrder("main@/null", "a@lane-a/lane-a");
            // A third entry here would be the lane-b message.
            assertThat(RECEIVED.poll(1, TimeUnit.SECONDS)).isNull();

            // a send in a lane that fails is made once, and its failure reaches the caller
            RocketMQProducerLaneAspect aspect = context.getBean(RocketMQProducerLaneAspect.class);
            AtomicInteger sends = new AtomicInteger();
            // getArgs hands the aspect a lane-a message; any other call, such as proceed, counts
            // one send and throws.
            ProceedingJoinPoint failingSend = (ProceedingJoinPoint) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {ProceedingJoinPoint.class}, (proxy, method, methodArgs) -> {
                        if ("getArgs".equals(method.getName())) {
                            return new Object[] {new Message(topic, "c".getBytes())};
                        }
                        sends.incrementAndGet();
                        throw new MQClientException("send timeout", null);
                    });
            TsfLaneIdHolder.setLaneId("lane-a");
            assertThatThrownBy(() -> aspect.aroundNormalProducerMessage(failingSend)).hasMessageContaining("send timeout");
            assertThatThrownBy(() -> aspect.aroundTransactionProducerMessage(failingSend)).hasMessageContaining("send timeout");
            TsfLaneIdHolder.removeLaneId();
            // One send per aspect call: two calls and two sends, so neither aspect sent again
            // after the failure.
            assertThat(sends).hasValue(2);
        } finally {
            // Runs after try-with-resources has closed the context, so the servers outlive the
            // consumers.
            rocketmq.stop();
            consul.stop();
        }
    }
}
