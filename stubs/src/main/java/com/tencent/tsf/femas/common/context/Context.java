package com.tencent.tsf.femas.common.context;

/*
 * Stand-in for the femas framework's Context (femas-common): the per-thread RPC info, the
 * process-wide system tags and the hooks an adaptor context (the SDK's TsfAdaptorContext) fills.
 */

import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Context {

    /**
     * Tags of this process (service name, namespace, ip ...), the same on every thread.
     */
    public static final Map<String, String> SYSTEM_TAGS = new ConcurrentHashMap<>();

    /**
     * RPC info keys that compact (non-HTTP) protocols carry.
     */
    public static final Set<String> RPC_INFO_SERIALIZE_TAGS = ConcurrentHashMap.newKeySet();

    private static final ThreadLocal<RpcInfo> RPC_INFO = ThreadLocal.withInitial(RpcInfo::new);

    private static final ThreadLocal<Request> FEMAS_RPC_REQUEST = new ThreadLocal<>();

    public static RpcInfo getRpcInfo() {
        return RPC_INFO.get();
    }

    /**
     * A tag of the calling service, kept in the RPC info under "source." + key.
     */
    public static void putSourceTag(String key, String value) {
        getRpcInfo().put("source." + key, value);
    }

    public static String getSystemTag(String key) {
        return SYSTEM_TAGS.get(key);
    }

    public static void putSystemTag(String key, String value) {
        if (value == null) {
            SYSTEM_TAGS.remove(key);
        } else {
            SYSTEM_TAGS.put(key, value);
        }
    }

    public static Request getFemasRpcRequest() {
        return FEMAS_RPC_REQUEST.get();
    }

    public static void setFemasRpcRequest(Request request) {
        FEMAS_RPC_REQUEST.set(request);
    }

    public static void cleanFemasRpcRequest() {
        FEMAS_RPC_REQUEST.remove();
    }

    /**
     * Called once the service knows its name and port.
     */
    public abstract void init(String serviceName, Integer port);

    public abstract String getToken();

    public abstract Map<String, String> getRegistryConfigMap();

    public abstract void requestPreprocess(Request request);

    /**
     * Headers that carry this thread's context to the next service.
     */
    public abstract Map<String, String> getRequestMetaSerializeTags();

    /**
     * Reads the context an upstream service sent in the request headers.
     */
    public abstract void getSerializeTagsFromRequestMeta(AbstractRequestMetaUtils headerUtils);

    /**
     * The tags of the current call (key to value) that rule conditions read; none here, an adaptor
     * context gives its own.
     */
    public Map<String, String> getCurrentTags() {
        return new HashMap<>();
    }

    /**
     * Clears this thread's context.
     */
    public void reset() {
        RPC_INFO.remove();
        FEMAS_RPC_REQUEST.remove();
    }

    /**
     * A copy of this thread's RPC info, to be restored on another thread.
     */
    public Object getCopyRpcContext() {
        return getRpcInfo().copy();
    }

    public void restoreRpcContext(Object rpcContext) {
        RPC_INFO.set(((RpcInfo) rpcContext).copy());
    }
}
