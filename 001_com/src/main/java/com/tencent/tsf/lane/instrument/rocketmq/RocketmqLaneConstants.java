package com.tencent.tsf.lane.instrument.rocketmq;

/**
 * 功能描述: 泳道相关常量
 *
 */
public class RocketmqLaneConstants {

    /**
     * 将泳道标签写入到消息头中的key
     */
    public static final String TSF_LANE_ID = "tsf_laneId";

}
