/*
 * Serializable holder for where a unit-routed call goes: the unit type, destination service name,
 * destination namespace id and name, and a flag for whether the call is transferred to the
 * destination gateway.
 */
package com.tencent.tsf.unit.model.proxy;

import java.io.Serializable;

public class TsfUnitProxyInfo implements Serializable {

    private static final long serialVersionUID = -3128127730801512592L;

    private String unitType;

    private String destServiceName;

    private String destNamespaceId;

    private String destNamespaceName;

    /**
     * Primitive boolean, so it reads false until setTransferToDestGateway(true) is called; unlike
     * the String fields it can never be null.
     */
    private boolean transferToDestGateway;

    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public String getDestServiceName() {
        return destServiceName;
    }

    public void setDestServiceName(String destServiceName) {
        this.destServiceName = destServiceName;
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

    public boolean isTransferToDestGateway() {
        return transferToDestGateway;
    }

    public void setTransferToDestGateway(boolean transferToDestGateway) {
        this.transferToDestGateway = transferToDestGateway;
    }
}
