package com.tencent.tsf.femas.governance.lane.entity;

/*
 * Stand-in for the femas framework's LaneRule (femas-governance): a call whose tags meet the rule
 * enters the rule's lane. Lower priority values are tried first.
 */

import com.tencent.tsf.femas.common.tag.TagRule;

public class LaneRule {

    private String laneId;

    private int priority;

    private TagRule tagRule;

    public String getLaneId() {
        return laneId;
    }

    public int getPriority() {
        return priority;
    }

    public TagRule getTagRule() {
        return tagRule;
    }
}
