package com.tencent.tsf.femas.governance.route.entity;

/*
 * Stand-in for the femas framework's RouteDest (femas-governance): the instances whose metadata
 * meet its tags, chosen with its weight.
 */

import com.tencent.tsf.femas.common.tag.TagRule;

public class RouteDest {

    private int destWeight;

    private TagRule destItemList;

    public int getDestWeight() {
        return destWeight;
    }

    public TagRule getDestItemList() {
        return destItemList;
    }
}
