package com.tencent.tsf.unit.model;

import java.io.Serializable;

/**
 * One condition of a rule item: the request tag named tagField compared with tagValue by
 * tagOperator (EQUAL, NOT_EQUAL, IN, NOT_IN, REGEX).
 */
public class TsfUnitRuleTagInfo implements Serializable {

	private static final long serialVersionUID = 7467032394118620063L;

	private String tagField;

	private String tagOperator;

	private String tagValue;

	public String getTagField() {
		return tagField;
	}

	public void setTagField(String tagField) {
		this.tagField = tagField;
	}

	public String getTagOperator() {
		return tagOperator;
	}

	public void setTagOperator(String tagOperator) {
		this.tagOperator = tagOperator;
	}

	public String getTagValue() {
		return tagValue;
	}

	public void setTagValue(String tagValue) {
		this.tagValue = tagValue;
	}

	@Override
	public String toString() {
		return "UnitRuleTagInfo [tagField=" + tagField + ", tagOperator=" + tagOperator + ", tagValue=" + tagValue + "]";
	}
}
