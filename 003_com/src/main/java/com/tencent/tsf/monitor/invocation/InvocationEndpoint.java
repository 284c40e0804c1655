/*
 * Plain mutable holder for one side of a call, compared on all six fields so that it can key
 * aggregated stats; ipv4 and port can be set but not read back.
 */
package com.tencent.tsf.monitor.invocation;

import java.util.Objects;

/**
 * One side of an invocation. Equal by value, so that stats of the same endpoints aggregate
 * together.
 */
public class InvocationEndpoint {

    private String serviceName;

    private String interfaceName;

    private String method;

    private String pathTemplate;

    private String ipv4;

    private String port;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPathTemplate() {
        return pathTemplate;
    }

    public void setPathTemplate(String pathTemplate) {
        this.pathTemplate = pathTemplate;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof InvocationEndpoint)) {
            return false;
        }
        InvocationEndpoint endpoint = (InvocationEndpoint) obj;
        // Objects.equals makes each field null-safe: two endpoints with the same service, one
        // without an ipv4 and one with it, are different keys.
        return Objects.equals(serviceName, endpoint.serviceName) && Objects.equals(interfaceName, endpoint.interfaceName)
                && Objects.equals(method, endpoint.method) && Objects.equals(pathTemplate, endpoint.pathTemplate)
                && Objects.equals(ipv4, endpoint.ipv4) && Objects.equals(port, endpoint.port);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals; changing a field after the endpoint is used as a
        // hash key makes that entry unreachable by a fresh lookup.
        return Objects.hash(serviceName, interfaceName, method, pathTemplate, ipv4, port);
    }
}
