/*
 * Serializable holder for one unit rule: its id, gateway instance id, name, type and the list of
 * rule items that belong to it, with plain getters and setters.
 */
package com.tencent.tsf.unit.model;

import java.io.Serializable;
import java.util.List;

public class TsfUnitRuleInfo implements Serializable {

	private static final long serialVersionUID = 2015863191826715321L;

	private String id;

	private String gatewayInstanceId;

	private String name;

	private String type;

	/**
	 * Stored by reference: the setter keeps the given list and the getter returns that same
	 * object, without sorting or copying.
	 */
	private List<TsfUnitRuleItemInfo> unitRuleItemList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGatewayInstanceId() {
		return gatewayInstanceId;
	}

	public void setGatewayInstanceId(String gatewayInstanceId) {
		this.gatewayInstanceId = gatewayInstanceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<TsfUnitRuleItemInfo> getUnitRuleItemList() {
		return unitRuleItemList;
	}

	public void setUnitRuleItemList(List<TsfUnitRuleItemInfo> unitRuleItemList) {
		this.unitRuleItemList = unitRuleItemList;
	}

	@Override
	public String toString() {
		// Labels the output UnitRuleInfo and prints each item through its own toString.
		return "UnitRuleInfo [id=" + id + ", gatewayInstanceId=" + gatewayInstanceId + ", name=" + name + ", type=" + type + ", unitRuleItemList="
				+ unitRuleItemList + "]";
	}
}
