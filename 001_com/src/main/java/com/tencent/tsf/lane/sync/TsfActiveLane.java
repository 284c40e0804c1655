package com.tencent.tsf.lane.sync;

import com.tencent.cloud.tsf.lane.service.TsfLaneIdHolder;
import com.tencent.tsf.atom.adaptor.tsf.governance.lane.TsfLaneHandler;

import java.util.List;

import org.springframework.beans.factory.SmartInitializingSingleton;

/**
 * The lanes this node is active in: those that hold its deployment group, as the lane infos say. The lane
 * infos and rules are read at start, before the consumers start, and kept up to date from then on.
 */
public class TsfActiveLane implements SmartInitializingSingleton {

    @Override
    public void afterSingletonsInstantiated() {
        TsfLaneHandler.subscribeLaneConfig();
        TsfLaneHandler.subscribeLaneRuleConfig();
    }

    public List<String> getCurrentGroupLaneIds() {
        return TsfLaneIdHolder.getCurrentGroupLaneIds();
    }

}
