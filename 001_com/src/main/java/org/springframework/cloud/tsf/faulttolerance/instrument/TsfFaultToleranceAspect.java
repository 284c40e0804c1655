package org.springframework.cloud.tsf.faulttolerance.instrument;

import com.tencent.tsf.femas.api.ExtensionManager;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.RpcContext;
import com.tencent.tsf.femas.common.context.TracingContext;
import com.tencent.tsf.femas.common.entity.ErrorStatus;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Response;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Tells the governance how each Feign call ended, so that the circuit breakers count it: the femas
 * request that the Feign request interceptor started for the call goes to the extension layer's
 * afterClientInvoke, failed when the call threw (Feign throws for an HTTP status of 400 or more),
 * and is then cleared from the thread. The TSF Feign invocation handler reports its calls itself,
 * before it answers a failed one with the fallback, so a call is reported once.
 */
@Aspect
public class TsfFaultToleranceAspect {

    @Around("@within(org.springframework.cloud.openfeign.FeignClient)")
    public Object aroundFeignClient(ProceedingJoinPoint joinPoint) throws Throwable {
        long startTime = System.currentTimeMillis();
        Throwable error = null;
        try {
            return joinPoint.proceed();
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            afterClientInvoke(startTime, error);
        }
    }

    /**
     * Reports the femas request of this thread, if there is one, as ended at once with the error
     * (null for success), and clears it.
     */
    public static void afterClientInvoke(long startTime, Throwable error) {
        Request femasRequest = Context.getFemasRpcRequest();
        if (femasRequest == null) {
            return;
        }
        RpcContext rpcContext = new RpcContext();
        TracingContext tracingContext = new TracingContext();
        tracingContext.setStartTime(startTime);
        rpcContext.setTracingContext(tracingContext);
        Response femasResponse = new Response();
        if (error != null) {
            femasResponse.setError(error);
            femasResponse.setErrorStatus(ErrorStatus.INTERNAL);
        }
        ExtensionManager.getExtensionLayer().afterClientInvoke(femasRequest, femasResponse, rpcContext);
        Context.cleanFemasRpcRequest();
    }
}
