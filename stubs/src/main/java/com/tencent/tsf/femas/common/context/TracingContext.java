package com.tencent.tsf.femas.common.context;

/*
 * Stand-in for the femas framework's TracingContext (femas-common): the local and remote ends of one
 * invocation, for its span.
 */
public class TracingContext {

    private long startTime;
    private String protocol;
    private String resultStatus;
    private String localServiceName;
    private String localNamespaceId;
    private String localInstanceId;
    private String localApplicationVersion;
    private String localHttpMethod;
    private String localInterface;
    private String localIpv4;
    private Integer localPort;
    private String remoteServiceName;
    private String remoteNamespaceId;
    private String remoteInstanceId;
    private String remoteApplicationVersion;
    private String remoteHttpMethod;
    private String remoteInterface;
    private String remoteIpv4;
    private Integer remotePort;

    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getResultStatus() { return resultStatus; }
    public void setResultStatus(String resultStatus) { this.resultStatus = resultStatus; }
    public String getLocalServiceName() { return localServiceName; }
    public void setLocalServiceName(String localServiceName) { this.localServiceName = localServiceName; }
    public String getLocalNamespaceId() { return localNamespaceId; }
    public void setLocalNamespaceId(String localNamespaceId) { this.localNamespaceId = localNamespaceId; }
    public String getLocalInstanceId() { return localInstanceId; }
    public void setLocalInstanceId(String localInstanceId) { this.localInstanceId = localInstanceId; }
    public String getLocalApplicationVersion() { return localApplicationVersion; }
    public void setLocalApplicationVersion(String localApplicationVersion) { this.localApplicationVersion = localApplicationVersion; }
    public String getLocalHttpMethod() { return localHttpMethod; }
    public void setLocalHttpMethod(String localHttpMethod) { this.localHttpMethod = localHttpMethod; }
    public String getLocalInterface() { return localInterface; }
    public void setLocalInterface(String localInterface) { this.localInterface = localInterface; }
    public String getLocalIpv4() { return localIpv4; }
    public void setLocalIpv4(String localIpv4) { this.localIpv4 = localIpv4; }
    public Integer getLocalPort() { return localPort; }
    public void setLocalPort(Integer localPort) { this.localPort = localPort; }
    public String getRemoteServiceName() { return remoteServiceName; }
    public void setRemoteServiceName(String remoteServiceName) { this.remoteServiceName = remoteServiceName; }
    public String getRemoteNamespaceId() { return remoteNamespaceId; }
    public void setRemoteNamespaceId(String remoteNamespaceId) { this.remoteNamespaceId = remoteNamespaceId; }
    public String getRemoteInstanceId() { return remoteInstanceId; }
    public void setRemoteInstanceId(String remoteInstanceId) { this.remoteInstanceId = remoteInstanceId; }
    public String getRemoteApplicationVersion() { return remoteApplicationVersion; }
    public void setRemoteApplicationVersion(String remoteApplicationVersion) { this.remoteApplicationVersion = remoteApplicationVersion; }
    public String getRemoteHttpMethod() { return remoteHttpMethod; }
    public void setRemoteHttpMethod(String remoteHttpMethod) { this.remoteHttpMethod = remoteHttpMethod; }
    public String getRemoteInterface() { return remoteInterface; }
    public void setRemoteInterface(String remoteInterface) { this.remoteInterface = remoteInterface; }
    public String getRemoteIpv4() { return remoteIpv4; }
    public void setRemoteIpv4(String remoteIpv4) { this.remoteIpv4 = remoteIpv4; }
    public Integer getRemotePort() { return remotePort; }
    public void setRemotePort(Integer remotePort) { this.remotePort = remotePort; }
}
