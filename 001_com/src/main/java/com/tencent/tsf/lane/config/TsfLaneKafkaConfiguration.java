/*
 * Holds the Kafka lane switches bound from tsf.lane.kafka, all off by default. laneOn gates both
 * the producer header and the consumer filter; the other two decide only mismatches:
 * laneConsumeMain for an unlaned record on a node with lanes, mainConsumeLane for a laned record
 * on a node without.
 */
package com.tencent.tsf.lane.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * tsf lane kafka: the flags of tsf.lane.kafka, read by KafkaLaneAspect on every record.
 */
@Configuration
@ConfigurationProperties(prefix = "tsf.lane.kafka")
public class TsfLaneKafkaConfiguration {

    // 是否开启kafka泳道功能
    private Boolean laneOn = false;

    // 有泳道时，是否消费主流量
    private Boolean laneConsumeMain = false;

    // 没有泳道时，是否消费泳道流量
    private Boolean mainConsumeLane = false;

    /**
     * Unboxed in the aspect's conditions, so none of these flags may be set to null.
     */
    public Boolean getLaneOn() {
        return laneOn;
    }

    public void setLaneOn(Boolean laneOn) {
        this.laneOn = laneOn;
    }

    public Boolean getLaneConsumeMain() {
        return laneConsumeMain;
    }

    public void setLaneConsumeMain(Boolean laneConsumeMain) {
        this.laneConsumeMain = laneConsumeMain;
    }

    public Boolean getMainConsumeLane() {
        return mainConsumeLane;
    }

    public void setMainConsumeLane(Boolean mainConsumeLane) {
        this.mainConsumeLane = mainConsumeLane;
    }

}
