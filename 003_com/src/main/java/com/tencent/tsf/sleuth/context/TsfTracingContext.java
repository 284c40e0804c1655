/*
 * Records both sides of a traced call: caller (client) fields, callee (server) fields, optional
 * local overrides, timings, HTTP details and two tag maps. Kind-based getters pick a field by span
 * kind, and a null kind counts as SERVER. "Local" getters prefer a set local value over the kind's
 * own side. "Remote" getters return the opposite side, so a CLIENT span's remote values are the
 * server fields. Kinds other than CLIENT or SERVER, such as PRODUCER, get null, or a fresh empty
 * map for tags.
 */
package com.tencent.tsf.sleuth.context;

import static zipkin2.Span.Kind.CLIENT;
import static zipkin2.Span.Kind.SERVER;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.springframework.util.StringUtils;

import zipkin2.Span;
import zipkin2.Span.Kind;

public class TsfTracingContext {
    private String clientServiceName;
    private String clientInterface;
    private String clientIpv4;
    private Integer clientPort;
    private String clientProtocol;
    private String clientResultStatus;
    private String clientException;
    private String serverServiceName;
    private String serverInterface;
    private String serverIpv4;
    private Integer serverPort;
    private String serverProtocol;
    private String serverResultStatus;
    private String serverException;
    private String localServiceName;
    private String localInterface;
    private String localIpv4;
    private Integer localPort;
    /**
     * The timestamps stay null until set, and their getters report an unset one as 0, so callers
     * cannot tell "unset" from a real 0.
     */
    private Long serverStartTime;
    private Long serverFinishTime;
    private Long clientStartTime;
    private Long clientFinishTime;
    private String httpMethod;
    private String pathTemplate;
    /**
     * Both maps are created up front so adders and getters never meet null;
     * getServerTags/getClientTags return these live maps, so a caller's edits land in the context.
     */
    private HashMap<String,Object> serverTags = new HashMap<>();
    private HashMap<String, Object> clientTags = new HashMap<>();
    /**
     * Read by the Apache HttpClient protocol exec; always true, as nothing sets it.
     */
    private boolean needTracingProtocolExec = true;

    /**
     * A non-empty local name wins regardless of kind; an empty string counts as unset. Example:
     * local unset, kind null → normalized to SERVER → serverServiceName.
     */
    public String getLocalServiceName(Kind kind) {
        if(!StringUtils.isEmpty(localServiceName)){
            return localServiceName;
        }
        if(CLIENT.equals(normalizeKind(kind))){
            return clientServiceName;
        }
        if(SERVER.equals(normalizeKind(kind))){
            return serverServiceName;
        }
        return null;
    }


    /**
     * No local override applies here: CLIENT returns the server side and SERVER (or null) returns
     * the client side.
     */
    public String getRemoteServiceName(Kind kind) {
        if(CLIENT.equals(normalizeKind(kind))){
            return serverServiceName;
        }

        if(SERVER.equals(normalizeKind(kind))){
            return clientServiceName;
        }
        return null;
    }

    /**
     * Same precedence as getLocalServiceName: a non-empty localInterface beats the kind-specific
     * value.
     */
    public String getLocalInterface(Kind kind) {
        if(!StringUtils.isEmpty(localInterface)){
            return localInterface;
        }
        if(CLIENT.equals(normalizeKind(kind))){
            return clientInterface;
        }

        if(SERVER.equals(normalizeKind(kind))){
            return serverInterface;
        }
        return null;
    }

    public String getRemoteInterface(Kind kind) {
        if(CLIENT.equals(normalizeKind(kind))){
            return serverInterface;
        }

        if(SERVER.equals(normalizeKind(kind))){
            return clientInterface;
        }
        return null;
    }

    public String getLocalIpv4(Kind kind) {
        if(!StringUtils.isEmpty(localIpv4)){
            return localIpv4;
        }
        if(CLIENT.equals(normalizeKind(kind))){
            return clientIpv4;
        }
        if(SERVER.equals(normalizeKind(kind))){
            return serverIpv4;
        }
        return null;
    }

    public String getRemoteIpv4(Kind kind) {
        if(CLIENT.equals(normalizeKind(kind))){
            return serverIpv4;
        }
        if(SERVER.equals(normalizeKind(kind))){
            return clientIpv4;
        }
        return null;
    }

    /**
     * The override test is a plain null check, not an emptiness check, since ports are Integers;
     * an unset side port falls through to null.
     */
    public Integer getLocalPort(Kind kind) {
        if(null != localPort){
            return localPort;
        }

        if(CLIENT.equals(normalizeKind(kind)) && null != clientPort){
            return clientPort;
        }
        if(SERVER.equals(normalizeKind(kind)) && null != serverPort){
            return serverPort;
        }
        return null;
    }

    public Integer getRemotePort(Kind kind) {
        if(CLIENT.equals(normalizeKind(kind))){
            return serverPort;
        }
        if(SERVER.equals(normalizeKind(kind))){
            return clientPort;
        }
        return null;
    }

    /**
     * Result status and exception have no local override and come only from the side matching the
     * kind.
     */
    public String getResultStatus(Kind kind) {
        if(CLIENT.equals(normalizeKind(kind))){
            return clientResultStatus;
        }
        if(SERVER.equals(normalizeKind(kind))){
            return serverResultStatus;
        }
        return null;
    }

    public String getException(Kind kind) {
        if(CLIENT.equals(normalizeKind(kind))){
            return clientException;
        }
        if(SERVER.equals(normalizeKind(kind))){
            return serverException;
        }
        return null;
    }


    /**
     * For CLIENT this is the remote side, serverInterface; for SERVER or null it reads only
     * localInterface and never serverInterface, so a server span with no local interface gets
     * null.
     */
    public String getServerInterface(Kind kind) {
        if(CLIENT.equals(normalizeKind(kind))){
            return getRemoteInterface(normalizeKind(kind));
        }
        if(SERVER.equals(normalizeKind(kind))){
            return localInterface;
        }
        return null;
    }

    /**
     * The protocol is prefixed with a colon when present: protocol "http" and server interface
     * "/users" give "http:/users"; with no protocol the result is the bare interface, which may be
     * null.
     */
    public String getTsfSpanName(Kind kind){
        return null == getPortocal(kind) ? getServerInterface(kind) : getPortocal(kind) + ":" + getServerInterface(kind);
    }

    /**
     * An empty protocol string counts as absent, so getTsfSpanName drops the prefix instead of
     * producing ":iface".
     */
    public String getPortocal(Kind kind) {
        if(CLIENT.equals(normalizeKind(kind)) && !StringUtils.isEmpty(clientProtocol)){
            return clientProtocol;
        }
        if(SERVER.equals(normalizeKind(kind)) && !StringUtils.isEmpty(serverProtocol)){
            return serverProtocol;
        }
        return null;
    }

    /**
     * Lets every kind-based getter accept null by treating it as SERVER.
     */
    private Kind normalizeKind(Kind kind){
        return null == kind ? SERVER : kind;
    }

    public void setClientServiceName(String clientServiceName) {
        this.clientServiceName = clientServiceName;
    }

    public void setClientInterface(String clientInterface) {
        this.clientInterface = clientInterface;
    }

    public void setClientIpv4(String clientIpv4) {
        this.clientIpv4 = clientIpv4;
    }

    public void setClientPort(Integer clientPort) {
        this.clientPort = clientPort;
    }

    public void setServerServiceName(String serverServiceName) {
        this.serverServiceName = serverServiceName;
    }

    public void setServerInterface(String serverInterface) {
        this.serverInterface = serverInterface;
    }

    public void setServerIpv4(String serverIpv4) {
        this.serverIpv4 = serverIpv4;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }

    public void setLocalServiceName(String localServiceName) {
        this.localServiceName = localServiceName;
    }

    public void setLocalInterface(String localInterface) {
        this.localInterface = localInterface;
    }

    public void setLocalIpv4(String localIpv4) {
        this.localIpv4 = localIpv4;
    }

    public void setLocalPort(Integer localPort) {
        this.localPort = localPort;
    }

    public void setClientProtocol(String clientProtocol) {
        this.clientProtocol = clientProtocol;
    }

    public void setServerProtocol(String serverProtocol) {
        this.serverProtocol = serverProtocol;
    }

    public void setClientResultStatus(String clientResultStatus) {
        this.clientResultStatus = clientResultStatus;
    }

    public void setClientException(String clientException) {
        this.clientException = clientException;
    }

    public void setServerResultStatus(String serverResultStatus) {
        this.serverResultStatus = serverResultStatus;
    }

    public void setServerException(String serverException) {
        this.serverException = serverException;
    }

    public String getClientServiceName() {
        return clientServiceName;
    }

    public String getServerServiceName() {
        return serverServiceName;
    }

    public boolean isNeedTracingProtocolExec() {
        return needTracingProtocolExec;
    }

    public Long getServerStartTime() {
        // The mixed int/Long ternary unboxes to long and reboxes; the null test runs first, so a
        // null field is never unboxed.
        return serverStartTime == null ? 0 : serverStartTime;
    }

    public void setServerStartTime(Long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public Long getServerFinishTime() {
        return serverFinishTime == null ? 0 : serverFinishTime;
    }

    public void setServerFinishTime(Long serverFinishTime) {
        this.serverFinishTime = serverFinishTime;
    }

    public Long getClientStartTime() {
        return clientStartTime == null ? 0 : clientStartTime;
    }

    public void setClientStartTime(Long clientStartTime) {
        this.clientStartTime = clientStartTime;
    }

    public Long getClientFinishTime() {
        return clientFinishTime == null ? 0 : clientFinishTime;
    }

    public void setClientFinishTime(Long clientFinishTime) {
        this.clientFinishTime = clientFinishTime;
    }

    public HashMap<String, Object> getServerTags() {
        return serverTags;
    }

    /**
     * putAll overwrites keys already present, unlike setServerTag, which keeps the first value;
     * passing a null map throws NullPointerException.
     */
    public void addServerTags(Map<String, Object> serverTags) {
        this.serverTags.putAll(serverTags);
    }
    
    public void addClientTags(Map<String, Object> clientTags) {
        this.clientTags.putAll(clientTags);
    }

    public Object getServerTag(String key) {
        return serverTags.get(key);
    }

    //禁止重复set
    public void setServerTag(String key,Object value){
        // First write wins: if the key is present, even with a null value, the new value is
        // dropped.
        if(!serverTags.containsKey(key)){
            serverTags.put(key, value);
        }
    }

    public HashMap<String, Object> getClientTags() {
        return clientTags;
    }

    public Object getClientTag(String key) {
        return clientTags.get(key);
    }

    //禁止重复set
    public void setClientTag(String key,Object value){
        // Same first-write-wins rule as setServerTag, applied to the client map.
        if(!clientTags.containsKey(key)){
            clientTags.put(key, value);
        }
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getPathTemplate() {
        return pathTemplate;
    }

    public void setPathTemplate(String pathTemplate) {
        this.pathTemplate = pathTemplate;
    }
    
    /**
     * CLIENT and SERVER return the live maps; any other kind gets a new empty map each call, so
     * writes to it are lost.
     */
    public HashMap<String, Object> getTracingTags(Span.Kind kind){
        if(Span.Kind.CLIENT.equals(normalizeKind(kind))) {
            return clientTags;
        }
        if(Span.Kind.SERVER.equals(normalizeKind(kind))) {
            return serverTags;
        }
        return new HashMap<>();
    }

    @Override
    public String toString() {
        // json-lib builds the JSON from bean properties read through no-arg getters, so
        // kind-dependent values such as interfaces and IPs are left out and unset times appear as
        // 0.
        return JSONObject.fromObject(this).toString();
    }
}
