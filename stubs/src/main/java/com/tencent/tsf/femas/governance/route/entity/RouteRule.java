package com.tencent.tsf.femas.governance.route.entity;

/*
 * Stand-in for the femas framework's RouteRule (femas-governance): when its tag rule holds for a
 * call, the call goes to one of its destinations.
 */

import com.tencent.tsf.femas.common.tag.TagRule;

import java.util.ArrayList;
import java.util.List;

public class RouteRule {

    private TagRule tagRule;

    private List<RouteDest> destList = new ArrayList<>();

    public TagRule getTagRule() {
        return tagRule;
    }

    public List<RouteDest> getDestList() {
        return destList;
    }
}
