package com.tencent.tsf.femas.common.entity;

/*
 * Stand-in for the femas framework's Request (femas-common): one outgoing call, its target service
 * and, once load balancing chose it, its target instance.
 */
public class Request {

    private Service targetService;

    private ServiceInstance targetServiceInstance;

    private String interfaceName;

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

    @Override
    public String toString() {
        return "Request{" + targetService + ", instance=" + targetServiceInstance + ", interface=" + interfaceName + '}';
    }
}
