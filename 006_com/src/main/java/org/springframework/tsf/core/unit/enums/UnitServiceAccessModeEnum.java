package org.springframework.tsf.core.unit.enums;

/**
 * How a call reaches the unit gateway of another TSF: through that TSF's service discovery, or at
 * the fixed addresses (VIPs) its gateway config lists.
 */
public enum UnitServiceAccessModeEnum {

	SERVICE_DISCOVERY("SERVICE_DISCOVERY"), VIP("VIP");

	private final String accessMode;

	UnitServiceAccessModeEnum(String accessMode) {
		this.accessMode = accessMode;
	}

	public String getAccessMode() {
		return accessMode;
	}
}
