package com.tencent.tsf.unit.core.model;

/*
 * Stand-in for the unit-core library's UnitArch: how the units (cloud spaces) are laid out; here
 * only a unit's gateway, the service that takes calls into the unit, and its address.
 */
public class UnitArch {

    public static class Gateway {

        private final String serviceName;

        private final String host;

        private final int port;

        public Gateway(String serviceName, String host, int port) {
            this.serviceName = serviceName;
            this.host = host;
            this.port = port;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        @Override
        public String toString() {
            return "Gateway{" + serviceName + ", " + host + ":" + port + '}';
        }
    }
}
