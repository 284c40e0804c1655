package com.tencent.tsf.femas.common.entity;

/*
 * Stand-in for the femas framework's Service (femas-common): a service name in a namespace.
 */

import java.util.Objects;

public class Service {

    private String namespace;

    private String name;

    public Service() {
    }

    public Service(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Service)) {
            return false;
        }
        Service service = (Service) o;
        return Objects.equals(namespace, service.namespace) && Objects.equals(name, service.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, name);
    }

    @Override
    public String toString() {
        return namespace + "/" + name;
    }
}
