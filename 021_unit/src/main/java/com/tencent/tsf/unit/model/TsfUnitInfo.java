package com.tencent.tsf.unit.model;

import java.io.Serializable;
import java.util.List;

/**
 * The unit set-up of a namespace (or of a gateway service), as kept in Consul KV under
 * unit/unitInfo: the unit gateway service that cross-unit calls go to, the secrets they are
 * signed with (the first one is used) and the namespaces that belong to the units.
 */
public class TsfUnitInfo implements Serializable {

	private static final long serialVersionUID = -6020342126785468121L;

	private String id;

	private String tsfId;

	/**
	 * "unit" or "unit_multicloud" switch unit routing on.
	 */
	private String type;

	private String serviceName;

	private List<TsfUnitSecretInfo> unitSecretList;

	private List<TsfUnitNamespaceInfo> unitNamespaceList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTsfId() {
		return tsfId;
	}

	public void setTsfId(String tsfId) {
		this.tsfId = tsfId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public List<TsfUnitSecretInfo> getUnitSecretList() {
		return unitSecretList;
	}

	public void setUnitSecretList(List<TsfUnitSecretInfo> unitSecretList) {
		this.unitSecretList = unitSecretList;
	}

	public List<TsfUnitNamespaceInfo> getUnitNamespaceList() {
		return unitNamespaceList;
	}

	public void setUnitNamespaceList(List<TsfUnitNamespaceInfo> unitNamespaceList) {
		this.unitNamespaceList = unitNamespaceList;
	}

	@Override
	public String toString() {
		// The secrets are left out, so that logging the info does not print them.
		return "UnitInfo [id=" + id + ", tsfId=" + tsfId + ", type=" + type + ", serviceName=" + serviceName
				+ ", unitNamespaceList=" + unitNamespaceList + "]";
	}
}
