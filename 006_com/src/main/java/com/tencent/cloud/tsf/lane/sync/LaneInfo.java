package com.tencent.cloud.tsf.lane.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * A lane: its id and the deployment groups in it.
 */
public class LaneInfo {

	private String laneId;

	private List<String> groupIdList = new ArrayList<>();

	public String getLaneId() {
		return laneId;
	}

	public void setLaneId(String laneId) {
		this.laneId = laneId;
	}

	public List<String> getGroupIdList() {
		return groupIdList;
	}

	public void setGroupIdList(List<String> groupIdList) {
		this.groupIdList = groupIdList;
	}
}
