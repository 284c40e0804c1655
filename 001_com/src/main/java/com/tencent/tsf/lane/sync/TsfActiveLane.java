package com.tencent.tsf.lane.sync;

import com.tencent.cloud.tsf.lane.service.TsfLaneIdHolder;

import java.util.List;

/**
 * The lanes this node is active in: those that hold its deployment group, as the lane infos say.
 */
public class TsfActiveLane {

    public List<String> getCurrentGroupLaneIds() {
        return TsfLaneIdHolder.getCurrentGroupLaneIds();
    }

}
