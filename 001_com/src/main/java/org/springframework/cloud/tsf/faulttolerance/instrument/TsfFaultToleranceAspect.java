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
 * Tells the governance how each Feign exchange ended, so that the circuit breakers count it: the
 * femas request that the Feign request interceptor started for the call goes to the extension
 * layer's afterClientInvoke, failed when the client throws or answers with an HTTP status of 400 or
 * more, and is then cleared from the thread.
 */
@Aspect
public class TsfFaultToleranceAspect {

    @Around("execution(* feign.Client.execute(..))")
    public Object aroundFeignClientExecute(ProceedingJoinPoint joinPoint) throws Throwable {
        RpcContext rpcContext = new RpcContext();
        TracingContext tracingContext = new TracingContext();
        tracingContext.setStartTime(System.currentTimeMillis());
        rpcContext.setTracingContext(tracingContext);
        Response femasResponse = new Response();
        try {
            Object response = joinPoint.proceed();
            int status = ((feign.Response) response).status();
            if (status >= 400) {
                femasResponse.setError(new RuntimeException(String.valueOf(status)));
                femasResponse.setErrorStatus(ErrorStatus.INTERNAL);
            }
            return response;
        } catch (Throwable e) {
            femasResponse.setError(e);
            femasResponse.setErrorStatus(ErrorStatus.INTERNAL);
            throw e;
        } finally {
            Request femasRequest = Context.getFemasRpcRequest();
            if (femasRequest != null) {
                ExtensionManager.getExtensionLayer().afterClientInvoke(femasRequest, femasResponse, rpcContext);
                Context.cleanFemasRpcRequest();
            }
        }
    }
}
