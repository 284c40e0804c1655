/*
 * Imports the Kafka lane configuration and, only when Spring Kafka's KafkaTemplate class is
 * present and tsf.lane.kafka.laneOn is "true", registers the Kafka lane aspect and an active-lane
 * bean.
 */
package com.tencent.tsf.lane.config;

import com.tencent.tsf.lane.instrument.kafka.KafkaLaneAspect;
import com.tencent.tsf.lane.sync.TsfActiveLane;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(TsfLaneKafkaConfiguration.class)
public class TsfLaneAutoConfiguration {

    @Configuration
    @ConditionalOnClass(name = "org.springframework.kafka.core.KafkaTemplate")
    @ConditionalOnProperty(value = "tsf.lane.kafka.laneOn", havingValue = "true")
    static class KafkaLaneAspectConfiguration {

        @Bean
        @ConditionalOnMissingBean
        public KafkaLaneAspect kafkaLaneAspect() {
            return new KafkaLaneAspect();
        }

        /**
         * ConditionalOnMissingBean keeps a single TsfActiveLane when the RocketMQ consumer
         * configuration also declares one.
         */
        @Bean
        @ConditionalOnMissingBean
        public TsfActiveLane tsfActiveLane() {
            return new TsfActiveLane();
        }

    }

}
