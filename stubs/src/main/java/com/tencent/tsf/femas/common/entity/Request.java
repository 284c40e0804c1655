package com.tencent.tsf.femas.common.entity;

/*
 * Stand-in for the femas framework's Request (femas-common): one outgoing call, its target service
 * and, once load balancing chose it, its target instance.
 */

import java.util.HashMap;
import java.util.Map;

public class Request {

    private Service targetService;

    private ServiceInstance targetServiceInstance;

    private String interfaceName;

    private String targetMethodName;

    private String targetMethodSig;

    private final Map<String, Object> header = new HashMap<>();

    public Service getTargetService() {
        return targetService;
    }

    public void setTargetService(Service targetService) {
        this.targetService = targetService;
    }

    public ServiceInstance getTargetServiceInstance() {
        return targetServiceInstance;
    }

    public void setTargetServiceInstance(ServiceInstance targetServiceInstance) {
        this.targetServiceInstance = targetServiceInstance;
    }

    public boolean isDoneChooseInstance() {
        return targetServiceInstance != null;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getTargetMethodName() {
        return targetMethodName;
    }

    public void setTargetMethodName(String targetMethodName) {
        this.targetMethodName = targetMethodName;
    }

    /**
     * The called method as "HTTP method/path", e.g. "POST/hello".
     */
    public void setTargetMethodSig(String targetMethodSig) {
        this.targetMethodSig = targetMethodSig;
    }

    /**
     * Headers the call carries besides the context (String or byte[] values).
     */
    public Map<String, Object> getHeader() {
        return header;
    }

    @Override
    public String toString() {
        return "Request{" + targetService + ", instance=" + targetServiceInstance + ", interface=" + interfaceName
                + (targetMethodSig == null ? "" : ", method=" + targetMethodSig) + '}';
    }
}
