/*
 * Static pass-through to TsfLaneFilter that fetches one lane's info by id, the whole id-to-info
 * map, or the current group's lane ids, and caches nothing.
 */
package com.tencent.cloud.tsf.lane.sync;

import com.tencent.tsf.femas.adaptor.tsf.governance.lane.TsfLaneFilter;

import java.util.List;
import java.util.Map;

/**
 * Looks up LaneInfo through TsfLaneFilter.
 */
public class TsfLaneInfoKVLoader {

	public static LaneInfo getLaneInfo(String laneId){
		return TsfLaneFilter.getTsfLaneInfo(laneId);
	}
	
	public static Map<String, LaneInfo> getLaneInfoMap(){
		return TsfLaneFilter.getTsfLaneInfoMap();
	}
	
	public static List<String> getCurrentGroupLaneIds(){
		return TsfLaneFilter.getCurrentGroupLaneIds();
	}
}
