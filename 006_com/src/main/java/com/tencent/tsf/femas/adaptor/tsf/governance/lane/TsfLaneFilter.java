/*
 * Keeps one process-wide map from lane id to LaneInfo, shared by the static methods here. The live
 * map is handed out, not a copy, so any change made through it shows in every later lookup. The
 * concurrent map lets these reads run alongside updates without locking.
 */
package com.tencent.tsf.femas.adaptor.tsf.governance.lane;

import com.tencent.cloud.tsf.lane.sync.LaneInfo;
import com.tencent.tsf.femas.common.context.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The lanes known to this service, by lane id.
 */
public class TsfLaneFilter {

  private static final Map<String, LaneInfo> LANE_INFO_MAP = new ConcurrentHashMap<>();

  public static LaneInfo getTsfLaneInfo(String laneId) {
    return LANE_INFO_MAP.get(laneId);
  }

  public static Map<String, LaneInfo> getTsfLaneInfoMap() {
    return LANE_INFO_MAP;
  }

  /**
   * The lanes that hold this service's deployment group.
   */
  public static List<String> getCurrentGroupLaneIds() {
    String groupId = Context.getSystemTag("group.id");
    List<String> laneIds = new ArrayList<>();
    for (LaneInfo laneInfo : LANE_INFO_MAP.values()) {
      // With no group.id tag, no lane matches and the list is empty. A group in two lanes yields
      // both lane ids, in the map's iteration order.
      if (groupId != null && laneInfo.getGroupIdList().contains(groupId)) {
        laneIds.add(laneInfo.getLaneId());
      }
    }
    return laneIds;
  }
}
