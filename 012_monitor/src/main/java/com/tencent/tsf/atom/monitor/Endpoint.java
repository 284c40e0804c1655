package com.tencent.tsf.atom.monitor;

import java.util.Objects;

/**
 * One side of a call in a stat: the service and its interface. Aggregation groups stats whose
 * endpoints are equal, so two endpoints with the same service and interface are equal.
 */
public class Endpoint {
    private final String serviceName;
    private final String interfaceName;

    public Endpoint(String serviceName, String interfaceName) {
        this.serviceName = serviceName;
        this.interfaceName = interfaceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Endpoint)) {
            return false;
        }
        Endpoint that = (Endpoint) o;
        return Objects.equals(serviceName, that.serviceName) && Objects.equals(interfaceName, that.interfaceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceName, interfaceName);
    }

    @Override
    public String toString() {
        return "Endpoint{" + serviceName + ", " + interfaceName + '}';
    }
}
