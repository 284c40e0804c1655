package com.tencent.tsf.femas.governance.lane;

/*
 * Stand-in for the femas framework's LaneService (femas-governance): keeps a call that is in a
 * lane on the lane's instances.
 */

import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;
import com.tencent.tsf.femas.common.tag.engine.TagEngine;
import com.tencent.tsf.femas.governance.lane.entity.LaneRule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LaneService {

    /**
     * The RPC info key of the call's lane; it is carried to the next service as source.lane.id.
     */
    public static final String LANE_ID = "lane.id";

    /**
     * The instance metadata key of an instance's deployment group.
     */
    public static final String GROUP_ID = "TSF_GROUP_ID";

    private static volatile Map<String, List<String>> laneGroups = new HashMap<>();

    private static volatile List<LaneRule> laneRules = new ArrayList<>();

    /**
     * The lanes: the deployment groups in each, by lane id.
     */
    public static void refreshLaneInfos(Map<String, List<String>> groupIdsByLaneId) {
        laneGroups = new HashMap<>(groupIdsByLaneId);
    }

    public static void refreshLaneRules(List<LaneRule> rules) {
        laneRules = rules.stream().sorted(Comparator.comparingInt(LaneRule::getPriority)).collect(Collectors.toList());
    }

    /**
     * A call in a lane keeps to the instances of the lane's groups; a call in no lane, or in a
     * lane without instances of this service, to the instances of no lane (all when every
     * instance is in a lane).
     */
    public static List<ServiceInstance> filterInstancesWithLane(Service service, List<ServiceInstance> instances) {
        String laneId = currentLaneId();
        List<String> groupIds = laneId == null ? null : laneGroups.get(laneId);
        if (groupIds != null) {
            List<ServiceInstance> laneInstances = instances.stream()
                    .filter(instance -> groupIds.contains(instance.getMetadata(GROUP_ID)))
                    .collect(Collectors.toList());
            if (!laneInstances.isEmpty()) {
                return laneInstances;
            }
        }
        List<ServiceInstance> noLaneInstances = instances.stream()
                .filter(instance -> laneGroups.values().stream()
                        .noneMatch(laneGroupIds -> laneGroupIds.contains(instance.getMetadata(GROUP_ID))))
                .collect(Collectors.toList());
        return noLaneInstances.isEmpty() ? instances : noLaneInstances;
    }

    /**
     * Before the metas of an outgoing call are written: the call carries on its lane, or the lane
     * it came in on.
     */
    public static void headerPreprocess() {
        String laneId = currentLaneId();
        if (laneId != null) {
            Context.getRpcInfo().put(LANE_ID, laneId);
        }
    }

    /**
     * The lane the call is in, else the lane it came in on, else the lane of the first rule its
     * tags meet, which the call then carries on.
     */
    private static String currentLaneId() {
        String laneId = Context.getRpcInfo().get(LANE_ID);
        if (laneId == null) {
            laneId = Context.getRpcInfo().get("source." + LANE_ID);
        }
        if (laneId == null) {
            for (LaneRule rule : laneRules) {
                if (TagEngine.checkRuleHitByCurrentTags(rule.getTagRule())) {
                    laneId = rule.getLaneId();
                    Context.getRpcInfo().put(LANE_ID, laneId);
                    break;
                }
            }
        }
        return laneId;
    }
}
