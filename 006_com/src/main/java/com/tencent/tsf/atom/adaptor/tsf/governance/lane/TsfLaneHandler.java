package com.tencent.tsf.atom.adaptor.tsf.governance.lane;

import com.tencent.cloud.tsf.lane.sync.LaneInfo;
import com.tencent.tsf.atom.adaptor.tsf.governance.TsfGovernanceConfig;
import com.tencent.tsf.femas.adaptor.tsf.governance.lane.TsfLaneFilter;
import com.tencent.tsf.femas.governance.lane.LaneService;
import com.tencent.tsf.femas.governance.lane.entity.LaneRule;

import java.util.Map;
import java.util.stream.Collectors;

public class TsfLaneHandler {

	/**
	 * The lanes, one LaneInfo as JSON per KV key under "lane/info/": kept in TsfLaneFilter, and their
	 * groups given to LaneService.
	 */
	public static void subscribeLaneConfig() {
		TsfGovernanceConfig.subscribe("lane/info/", values -> {
			Map<String, LaneInfo> laneInfos = TsfLaneFilter.getTsfLaneInfoMap();
			laneInfos.clear();
			values.values().stream().map(json -> TsfGovernanceConfig.parse(json, LaneInfo.class))
					.forEach(laneInfo -> laneInfos.put(laneInfo.getLaneId(), laneInfo));
			LaneService.refreshLaneInfos(laneInfos.values().stream()
					.collect(Collectors.toMap(LaneInfo::getLaneId, LaneInfo::getGroupIdList)));
		});
	}

	/**
	 * The rules that put calls in lanes, one LaneRule as JSON per KV key under "lane/rule/".
	 */
	public static void subscribeLaneRuleConfig() {
		TsfGovernanceConfig.subscribe("lane/rule/", values -> LaneService.refreshLaneRules(values.values().stream()
				.map(json -> TsfGovernanceConfig.parse(json, LaneRule.class)).collect(Collectors.toList())));
	}
}
