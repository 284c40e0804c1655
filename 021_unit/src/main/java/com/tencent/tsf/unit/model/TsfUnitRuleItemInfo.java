/*
 * Serializable holder for one item of a unit rule. It points back to its rule by unitRuleId and
 * names the destination TSF id and namespace (id and name) it targets. It also carries a
 * relationship value, a priority and a list of tag entries, with plain getters and setters and a
 * toString that prints every field.
 */
package com.tencent.tsf.unit.model;

import java.io.Serializable;
import java.util.List;

public class TsfUnitRuleItemInfo implements Serializable {

	private static final long serialVersionUID = 1115058665920099547L;

	private String id;

	private String unitRuleId;

	private String relationship;

	private String destTsfId;

	private String destNamespaceId;

	private String destNamespaceName;

	private String name;

	/**
	 * Integer rather than int, so it stays null until set, and unboxing a null value throws
	 * NullPointerException.
	 */
	private Integer priority;

	/**
	 * Stored by reference: setUnitRuleTagList keeps the given list and getUnitRuleTagList returns
	 * that same object, so changes made through either are shared.
	 */
	private List<TsfUnitRuleTagInfo> unitRuleTagList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUnitRuleId() {
		return unitRuleId;
	}

	public void setUnitRuleId(String unitRuleId) {
		this.unitRuleId = unitRuleId;
	}

	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	public String getDestTsfId() {
		return destTsfId;
	}

	public void setDestTsfId(String destTsfId) {
		this.destTsfId = destTsfId;
	}

	public String getDestNamespaceId() {
		return destNamespaceId;
	}

	public void setDestNamespaceId(String destNamespaceId) {
		this.destNamespaceId = destNamespaceId;
	}

	public String getDestNamespaceName() {
		return destNamespaceName;
	}

	public void setDestNamespaceName(String destNamespaceName) {
		this.destNamespaceName = destNamespaceName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public List<TsfUnitRuleTagInfo> getUnitRuleTagList() {
		return unitRuleTagList;
	}

	public void setUnitRuleTagList(List<TsfUnitRuleTagInfo> unitRuleTagList) {
		this.unitRuleTagList = unitRuleTagList;
	}

	@Override
	public String toString() {
		// Labels the output UnitRuleItemInfo; nested tags print through their own toString.
		return "UnitRuleItemInfo [id=" + id + ", unitRuleId=" + unitRuleId + ", relationship=" + relationship + ", destTsfId=" + destTsfId
				+ ", destNamespaceId=" + destNamespaceId + ", destNamespaceName=" + destNamespaceName + ", name=" + name + ", priority=" + priority
				+ ", unitRuleTagList=" + unitRuleTagList +"]";
	}
}
