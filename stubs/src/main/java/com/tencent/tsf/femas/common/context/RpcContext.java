package com.tencent.tsf.femas.common.context;

/*
 * Stand-in for the femas framework's RpcContext (femas-common): what one invocation carries from
 * its before- to its after-hook.
 */

import com.tencent.tsf.femas.common.entity.ErrorStatus;

import java.util.HashMap;
import java.util.Map;

public class RpcContext {

    private final Map<String, Object> contextMap = new HashMap<>();

    private TracingContext tracingContext;

    private ErrorStatus errorStatus;

    public Map<String, Object> getContextMap() {
        return contextMap;
    }

    public TracingContext getTracingContext() {
        return tracingContext;
    }

    public void setTracingContext(TracingContext tracingContext) {
        this.tracingContext = tracingContext;
    }

    public ErrorStatus getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(ErrorStatus errorStatus) {
        this.errorStatus = errorStatus;
    }
}
