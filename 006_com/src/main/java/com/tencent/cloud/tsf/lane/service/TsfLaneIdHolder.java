/*
 * Static helpers that read, write and clear a request's lane id in several stores. The lane id and
 * the upstream lane id sit in the shared Context's RPC info under "lane.id" and "source.lane.id".
 * The TSF core and cross contexts hold it as a system tag keyed "lane". The lane ids of the
 * current group come from TsfLaneFilter, either directly or through TsfLaneInfoKVLoader.
 */
package com.tencent.cloud.tsf.lane.service;

import com.tencent.cloud.tsf.lane.sync.TsfLaneInfoKVLoader;
import com.tencent.tsf.femas.adaptor.tsf.governance.lane.TsfLaneFilter;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.util.CollectionUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.context.TsfCrossContextHolder;
import org.springframework.tsf.core.entity.Tag;

public class TsfLaneIdHolder {

	public static final String TSF_SYSTEM_TAG_LANE = "lane";

	/**
	 * Turns both a missing and an empty value into "", so callers never get null from this getter.
	 */
	public static String getLaneId(){
		String laneId = Context.getRpcInfo().get("lane.id");
		if (StringUtils.isEmpty(laneId)){
			return "";
		}
		return laneId;
	}
	public static void setLaneId(String laneId){
		Context.getRpcInfo().put("lane.id", laneId);
	}
	/**
	 * Same rule as getLaneId, applied to the "source.lane.id" entry of the RPC info.
	 */
	public static String getUpstreamLaneId(){
		String upstreamLaneId = Context.getRpcInfo().get("source.lane.id");
		if (StringUtils.isEmpty(upstreamLaneId)){
			return "";
		}
		return upstreamLaneId;
	}
	/**
	 * Writes through Context.putSourceTag instead of putting into the RPC info map.
	 */
	public static void setUpstreamLaneId(String laneId){
		Context.putSourceTag("lane.id", laneId);
	}

	public static String getCurrentGroupLaneId(){
		List<String> laneIds = TsfLaneFilter.getCurrentGroupLaneIds();
		// Takes the first id in the order TsfLaneFilter returns them, and gives "" when the list
		// is null or empty.
		if (CollectionUtil.isNotEmpty(laneIds)){
			return laneIds.get(0);
		}
		return "";
	}

	public static List<String> getCurrentGroupLaneIds(){
		List<String> laneIds = TsfLaneInfoKVLoader.getCurrentGroupLaneIds();
		// A null first answer triggers exactly one more lookup, and the result can still be null,
		// unlike getCurrentGroupLaneId.
		if (laneIds == null) {
			laneIds = TsfLaneInfoKVLoader.getCurrentGroupLaneIds();
		}
		return laneIds;
	}

	public static String getCrossLaneId(){
		TsfCoreContext tsfCoreContext = TsfCrossContextHolder.get();
		List<Tag> systemTags = tsfCoreContext.getSystemTags();
		final String[] laneId = new String[1];
		// Every tag is visited, so the last "lane" tag wins: tags [lane=a, lane=b] give "b". With
		// no match the method returns null, not "".
		systemTags.forEach(systemTag -> {
			if (systemTag.getKey().equals(TSF_SYSTEM_TAG_LANE)) {
				laneId[0] = systemTag.getValue();
			}
		});
		return laneId[0];
	}

	public static void removeLaneId(){
		// Clears the RPC info entry first, then drops every "lane" system tag from the core
		// context and stores the trimmed list back.
		setLaneId(null);
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		List<Tag> systemTags = tsfCoreContext.getSystemTags();
		systemTags.removeIf(tag -> tag.getKey().equals(TSF_SYSTEM_TAG_LANE));
		tsfCoreContext.setSystemTags(systemTags);
	}
	public static void removeCrossLaneId(){
		TsfCoreContext tsfCoreContext = TsfCrossContextHolder.get();
		List<Tag> systemTags = tsfCoreContext.getSystemTags();
		systemTags.removeIf(tag -> tag.getKey().equals(TSF_SYSTEM_TAG_LANE));
		tsfCoreContext.setSystemTags(systemTags);
		// The cross holder then takes back the context just edited.
		TsfCrossContextHolder.set(tsfCoreContext);
	}

}
