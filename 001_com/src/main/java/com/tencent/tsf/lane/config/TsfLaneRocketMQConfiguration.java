/*
 * Binds the RocketMQ lane switches from tsf.lane.rocketmq.* and conditionally registers the
 * consumer and producer lane beans. The three flags are read by the filter hook and the producer
 * aspect on every message, not copied at startup. The nested configurations decide whether those
 * beans exist at all, based on the raw lane-on property. The laneOn field is then checked again at
 * runtime before any tagging or filtering.
 */
package com.tencent.tsf.lane.config;

import com.tencent.tsf.lane.instrument.rocketmq.LaneFilterMessageHookImpl;
import com.tencent.tsf.lane.instrument.rocketmq.RocketMQConsumerLaneAspect;
import com.tencent.tsf.lane.instrument.rocketmq.RocketMQConsumerPostProcessor;
import com.tencent.tsf.lane.instrument.rocketmq.RocketMQProducerLaneAspect;
import com.tencent.tsf.lane.sync.TsfActiveLane;

import org.apache.rocketmq.client.consumer.MQConsumer;
import org.apache.rocketmq.client.producer.MQProducer;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * tsf lane rocketmq
 *
 */
@Configuration
@RefreshScope
@ConfigurationProperties(prefix = "tsf.lane.rocketmq")
public class TsfLaneRocketMQConfiguration {

    // 是否开启rocketmq泳道功能
    private Boolean laneOn = false;

    // 有泳道时，是否消费主流量
    private Boolean laneConsumeMain = false;

    // 没有泳道时，是否消费泳道流量
    private Boolean mainConsumeLane = false;

    /**
     * Read by both the consumer hook and the producer aspect before they touch any message; false
     * makes both of them pass messages through unchanged.
     */
    public Boolean getLaneOn() {
        return laneOn;
    }

    public void setLaneOn(Boolean laneOn) {
        this.laneOn = laneOn;
    }

    /**
     * Used by the consumer hook when a message has no lane id but this node belongs to a lane
     * group.
     */
    public Boolean getLaneConsumeMain() {
        return laneConsumeMain;
    }

    public void setLaneConsumeMain(Boolean laneConsumeMain) {
        this.laneConsumeMain = laneConsumeMain;
    }

    /**
     * Used by the consumer hook when a message has a lane id but this node has no lane group.
     */
    public Boolean getMainConsumeLane() {
        return mainConsumeLane;
    }

    public void setMainConsumeLane(Boolean mainConsumeLane) {
        this.mainConsumeLane = mainConsumeLane;
    }

    /**
     * Without havingValue the condition matches when tsf.lane.rocketmq.lane-on is set to anything
     * but "false"; matchIfMissing = false means an unset property registers none of these beans.
     */
    @Configuration
    @ConditionalOnProperty(value = "tsf.lane.rocketmq.lane-on", matchIfMissing = false)
    @ConditionalOnClass(MQConsumer.class)
    static class RocketConsumerConfiguration {

        @Bean
        public LaneFilterMessageHookImpl laneFilterMessageHookImpl() {
            return new LaneFilterMessageHookImpl();
        }

        /**
         * The same hook bean the container creates is injected here, so the post processor works
         * with the configured instance rather than a new one.
         */
        @Bean
        public BeanPostProcessor rocketMQConsumerPostProcessor(LaneFilterMessageHookImpl laneFilterMessageHookImpl) {
            return new RocketMQConsumerPostProcessor(laneFilterMessageHookImpl);
        }

        @Bean
        public RocketMQConsumerLaneAspect rocketMQConsumerAspect() {
            return new RocketMQConsumerLaneAspect();
        }

        /**
         * Skipped if the Kafka lane configuration has already registered a TsfActiveLane.
         */
        @Bean
        @ConditionalOnMissingBean
        public TsfActiveLane tsfActiveLane() {
            return new TsfActiveLane();
        }

    }

    /**
     * Needs only the producer class, so a producer-only application gets the tagging aspect
     * without the consumer beans.
     */
    @Configuration
    @ConditionalOnProperty(value = "tsf.lane.rocketmq.lane-on", matchIfMissing = false)
    @ConditionalOnClass(MQProducer.class)
    static class RocketMQProducerConfiguration {

        @Bean
        public RocketMQProducerLaneAspect rocketmqProducerLaneAspect() {
            return new RocketMQProducerLaneAspect();
        }

    }

}
