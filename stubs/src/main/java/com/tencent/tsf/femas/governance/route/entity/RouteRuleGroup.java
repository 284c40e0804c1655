package com.tencent.tsf.femas.governance.route.entity;

/*
 * Stand-in for the femas framework's RouteRuleGroup (femas-governance): the route rules of a
 * service, tried in order.
 */

import java.util.ArrayList;
import java.util.List;

public class RouteRuleGroup {

    private List<RouteRule> ruleList = new ArrayList<>();

    public List<RouteRule> getRuleList() {
        return ruleList;
    }
}
