/*
 * Records one namespace that belongs to a unit: its TSF, its id and its unit. TsfUnitInfo keeps a
 * list of these.
 */
package com.tencent.tsf.unit.model;

import java.io.Serializable;

/**
 * A namespace that belongs to a unit, and the TSF (cloud) it is in.
 */
public class TsfUnitNamespaceInfo implements Serializable {

	private static final long serialVersionUID = 4316457102291907514L;

	private String tsfId;

	private String namespaceId;

	private String unitId;

	public String getTsfId() {
		return tsfId;
	}

	public void setTsfId(String tsfId) {
		this.tsfId = tsfId;
	}

	public String getNamespaceId() {
		return namespaceId;
	}

	public void setNamespaceId(String namespaceId) {
		this.namespaceId = namespaceId;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	@Override
	public String toString() {
		// Printed inside TsfUnitInfo.toString, which lists the namespaces.
		return "UnitNamespaceInfo [tsfId=" + tsfId + ", namespaceId=" + namespaceId + ", unitId=" + unitId + "]";
	}
}
