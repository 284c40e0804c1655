package com.tencent.tsf.femas.common.context;

/*
 * Stand-in for the femas framework's ContextConstant (femas-common): the keys under which system
 * tags, RPC info and instance metadata hold the common values.
 */
public class ContextConstant {

    public String getServiceName() {
        return "service.name";
    }

    public String getNamespaceId() {
        return "namespace.id";
    }

    public String getInstanceId() {
        return "instance.id";
    }

    public String getApplicationVersion() {
        return "application.version";
    }

    public String getLocalIp() {
        return "connection.ip";
    }

    public String getLocalPort() {
        return "connection.port";
    }

    public String getInterface() {
        return "destination.interface";
    }

    public String getRequestHttpMethod() {
        return "request.http.method";
    }

    public String getMetaInstanceIdKey() {
        return "TSF_INSTNACE_ID";
    }

    public String getMetaApplicationVersionKey() {
        return "TSF_PROG_VERSION";
    }
}
