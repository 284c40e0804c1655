package com.tencent.tsf.atom.adaptor.tsf.governance.lane;

import com.tencent.tsf.atom.adaptor.tsf.governance.TsfGovernanceConfig;
import com.tencent.tsf.femas.governance.lane.LaneService;
import com.tencent.tsf.femas.governance.lane.entity.LaneInfo;
import com.tencent.tsf.femas.governance.lane.entity.LaneRule;

import java.util.stream.Collectors;

public class TsfLaneHandler {

	/**
	 * The lanes, one LaneInfo as JSON per KV key under "lane/info/".
	 */
	public static void subscribeLaneConfig() {
		TsfGovernanceConfig.subscribe("lane/info/", values -> LaneService.refreshLaneInfos(values.values().stream()
				.map(json -> TsfGovernanceConfig.parse(json, LaneInfo.class)).collect(Collectors.toList())));
	}

	/**
	 * The rules that put calls in lanes, one LaneRule as JSON per KV key under "lane/rule/".
	 */
	public static void subscribeLaneRuleConfig() {
		TsfGovernanceConfig.subscribe("lane/rule/", values -> LaneService.refreshLaneRules(values.values().stream()
				.map(json -> TsfGovernanceConfig.parse(json, LaneRule.class)).collect(Collectors.toList())));
	}
}
