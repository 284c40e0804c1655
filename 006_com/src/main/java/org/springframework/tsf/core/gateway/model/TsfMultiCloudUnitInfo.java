package org.springframework.tsf.core.gateway.model;

import java.util.List;

/**
 * The unit gateways of the other TSF (clouds) of a multi-cloud unit set-up, as kept in Consul KV
 * under unit/multiCloudUnitInfo: a call for a namespace of another TSF is sent to that TSF's unit
 * gateway.
 */
public class TsfMultiCloudUnitInfo {

	private List<TsfUnitGatewayConfig> unitGatewayConfigs;

	public List<TsfUnitGatewayConfig> getUnitGatewayConfigs() {
		return unitGatewayConfigs;
	}

	public void setUnitGatewayConfigs(List<TsfUnitGatewayConfig> unitGatewayConfigs) {
		this.unitGatewayConfigs = unitGatewayConfigs;
	}

	@Override
	public String toString() {
		return "TsfMultiCloudUnitInfo [unitGatewayConfigs=" + unitGatewayConfigs + "]";
	}

	/**
	 * The unit gateway service of one TSF, the namespace it runs in, and how it is reached (access
	 * mode, and the fixed addresses for VIP access).
	 */
	public static class TsfUnitGatewayConfig {

		private String tsfId;

		private String serviceName;

		private String namespaceId;

		private String namespaceName;

		private String accessMode;

		private List<String> addrs;

		public String getTsfId() {
			return tsfId;
		}

		public void setTsfId(String tsfId) {
			this.tsfId = tsfId;
		}

		public String getServiceName() {
			return serviceName;
		}

		public void setServiceName(String serviceName) {
			this.serviceName = serviceName;
		}

		public String getNamespaceId() {
			return namespaceId;
		}

		public void setNamespaceId(String namespaceId) {
			this.namespaceId = namespaceId;
		}

		public String getNamespaceName() {
			return namespaceName;
		}

		public void setNamespaceName(String namespaceName) {
			this.namespaceName = namespaceName;
		}

		public String getAccessMode() {
			return accessMode;
		}

		public void setAccessMode(String accessMode) {
			this.accessMode = accessMode;
		}

		public List<String> getAddrs() {
			return addrs;
		}

		public void setAddrs(List<String> addrs) {
			this.addrs = addrs;
		}

		@Override
		public String toString() {
			return "TsfUnitGatewayConfig [tsfId=" + tsfId + ", serviceName=" + serviceName + ", namespaceId="
					+ namespaceId + ", namespaceName=" + namespaceName + "]";
		}
	}
}
