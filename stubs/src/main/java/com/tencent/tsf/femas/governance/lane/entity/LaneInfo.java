package com.tencent.tsf.femas.governance.lane.entity;

/*
 * Stand-in for the femas framework's LaneInfo (femas-governance): a lane and the deployment groups
 * in it.
 */

import java.util.ArrayList;
import java.util.List;

public class LaneInfo {

    private String laneId;

    private List<String> groupIdList = new ArrayList<>();

    public String getLaneId() {
        return laneId;
    }

    public List<String> getGroupIdList() {
        return groupIdList;
    }
}
