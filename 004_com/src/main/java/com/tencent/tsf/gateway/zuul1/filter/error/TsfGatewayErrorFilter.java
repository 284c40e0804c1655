/*
 * Turns a throwable left on the Zuul request context into a JSON error body, status code and
 * headers, acting as an error-phase filter. run reads the trace id, request URI and start time
 * stored by the pre filters. It starts from a generic 500 result and refines the status, message,
 * error and exception name by unwrapping the throwable's cause. Gateway exceptions carry their own
 * HTTP status, and wrapped Zuul client failures map timeouts to 504 and connection failures to
 * 503. It then writes the body and headers and marks the context so nothing is forwarded and the
 * default error handling counts as done.
 */
package com.tencent.tsf.gateway.zuul1.filter.error;

import com.netflix.client.ClientException;
import com.netflix.hystrix.exception.HystrixRuntimeException;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;
import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.exception.GatewayExceptionResult;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.service.TsfRequestHandler;
import com.tencent.tsf.gateway.core.util.EnumUtil;
import com.tencent.tsf.gateway.zuul1.filter.TsfGatewayZuulFilter;
import com.tencent.tsf.gateway.zuul1.toolkit.ZuulHeaderUtil;

import java.lang.invoke.MethodHandles;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.UUID;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.zuul.util.ZuulRuntimeException;
import org.springframework.tsf.core.util.JacksonSerializer;

/**
 * 异常发生时的最终 Filter
 */
public class TsfGatewayErrorFilter extends TsfGatewayZuulFilter {

    //logger
    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


    @Override
    public String filterType() {
        // The "error" type makes Zuul call this filter only after a filter in another phase has
        // thrown.
        return "error";
    }

    @Override
    public int filterOrder() {
        // A negative order places it ahead of any error filter ordered at 0 or later.
        return -1;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // Skips when nothing was thrown, or when an earlier step set tsf_gateway_filter_chain to
        // false; the flag counts as true when it is absent.
        return ctx.getThrowable() != null
                && ctx.getBoolean("tsf_gateway_filter_chain", true);
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        Throwable throwable = ctx.getThrowable();
        if (throwable == null) {
            return null;
        }
        String requestId;
        // Reuses the trace id stored by TsfGatewayAuthPreFilter.shouldFilter so the body and the
        // log line carry the same id; a fresh UUID is used only when the failure came before that
        // id was stored.
        if (null != ctx.get("x-mg-traceid")) {
            requestId = String.valueOf(ctx.get("x-mg-traceid"));
        } else {
            requestId = UUID.randomUUID().toString();
        }

        // 错误码设置
        ctx.set("x-mg-code", 500);

        // This is the URI stored by the auth pre filter after it parsed successfully; it is null
        // when the failure happened before that point.
        String path = (String) ctx.get("TsfGatewayRequestUri");
        GatewayExceptionResult exceptionResult = new GatewayExceptionResult();
        exceptionResult.setRequestId(requestId);
        exceptionResult.setPath(path);
        // These defaults describe the raw throwable with status 500; each branch below overwrites
        // only the fields it knows better.
        exceptionResult.setStatus(500);
        exceptionResult.setException(throwable.getClass().getName());
        exceptionResult.setMessage(throwable.getMessage());

        ctx.setResponseStatusCode(500);
        try {
            // The gateway's own exception is looked for as the direct cause of the throwable held
            // in the context, not as the throwable itself.
            if (throwable.getCause() instanceof TsfGatewayException) {
                TsfGatewayException tsfGatewayException = (TsfGatewayException) throwable.getCause();

                // Status comes from the error enum, and the error text is the enum's code name
                // followed by its numeric code in brackets, as in "NAME[code]".
                exceptionResult.setStatus(tsfGatewayException.getGatewayError().getHttpStatus());
                exceptionResult.setMessage(tsfGatewayException.getMessage());
                exceptionResult.setError(EnumUtil.errorToCode(tsfGatewayException.getGatewayError())
                        + "[" + tsfGatewayException.getGatewayError().getCode() + "]");
                exceptionResult.setException(TsfGatewayException.class.getName());

                //http 状态码
                ctx.set("x-mg-code", exceptionResult.getStatus());
                // The body status, the x-mg-code value and the servlet status all follow the same
                // HTTP status from the gateway error.
                ctx.setResponseStatusCode(tsfGatewayException.getGatewayError().getHttpStatus());

                // A minimal request carrying only the URI and method, built so the failure can be
                // tagged for monitoring; there is no URI to tag when the failure came before it
                // was stored.
                if (path != null) {
                    TsfGatewayRequest gatewayRequest = new TsfGatewayRequest();
                    // A path that is not a valid URI throws here; the outer catch then replaces
                    // the error text but keeps the status already set above.
                    gatewayRequest.setUri(new URI(path));
                    gatewayRequest.setMethod(ctx.getRequest().getMethod());
                    TsfRequestHandler.setMonitorTag(gatewayRequest);
                }
            } else if (throwable.getCause() instanceof ZuulRuntimeException) {
                // Unwraps two levels: throwable, then the ZuulRuntimeException, then the
                // ZuulException inside it.
                if(null != throwable.getCause().getCause()
                        && throwable.getCause().getCause() instanceof  ZuulException){
                    ZuulException zuulException = (ZuulException) throwable.getCause().getCause();
                    exceptionResult.setException(zuulException.getClass().getName());
                    // Prefers the message of whatever the ZuulException wraps, and falls back to
                    // the ZuulException's own message.
                    exceptionResult.setMessage(zuulException.getCause() != null
                            ? zuulException.getCause().getMessage() : zuulException.getMessage());
                    exceptionResult.setStatus(500);
                    // errorCause is a public field of ZuulException and is copied as-is into the
                    // error text.
                    exceptionResult.setError(zuulException.errorCause);
                    if(zuulException.getCause() != null){
                        exceptionResult.setException(zuulException.getCause().getClass().getName());
                        // Maps the client error type: a read or socket timeout gives 504;
                        // throttling, a connect failure or an unknown host gives 503; every other
                        // type is checked for a nested socket timeout.
                        if (zuulException.getCause() instanceof ClientException) {
                            ClientException clientException = (ClientException)zuulException.getCause();
                            ClientException.ErrorType errorType = clientException.getErrorType();
                            if (errorType == ClientException.ErrorType.READ_TIMEOUT_EXCEPTION ||
                                    errorType == ClientException.ErrorType.SOCKET_TIMEOUT_EXCEPTION) {
                                exceptionResult.setStatus(504);
                            } else if (errorType == ClientException.ErrorType.SERVER_THROTTLED ||
                                    errorType == ClientException.ErrorType.CONNECT_EXCEPTION ||
                                    errorType == ClientException.ErrorType.UNKNOWN_HOST_EXCEPTION){
                                exceptionResult.setStatus(503);
                            } else{
                                //优先判断请求的异常是否是读超时,链接正常,配置的超时
                                if(null != clientException.getCause()
                                        && clientException.getCause().getCause() instanceof SocketTimeoutException){
                                    // Matches a SocketTimeoutException two levels below the
                                    // ClientException; in that case both the body and the servlet
                                    // status become 504, and the message and error are normalized.
                                    exceptionResult.setStatus(504);
                                    exceptionResult.setMessage("Read timed out");
                                    exceptionResult.setError("TIMEOUT");
                                    exceptionResult.setException(SocketTimeoutException.class.getName());
                                    ctx.setResponseStatusCode(504);
                                }else {
                                    exceptionResult.setStatus(500);
                                }
                            }
                        }else if(zuulException.getCause() instanceof HystrixRuntimeException){
                            // A Hystrix failure keeps status 500 and reports its failure type as
                            // "Hystrix." followed by the type's code.
                            HystrixRuntimeException hystrixRuntimeException = (HystrixRuntimeException) zuulException.getCause();
                            HystrixRuntimeException.FailureType failureType = hystrixRuntimeException.getFailureType();
                            exceptionResult.setMessage(hystrixRuntimeException.getMessage());
                            exceptionResult.setError("Hystrix."+EnumUtil.errorToCode(failureType));
                        }
                    }
                }
                // The whole throwable is logged together with the request id and path so the chain
                // of causes stays visible.
                logger.error("[tsf-gateway][" + requestId + "]["
                        + path + "] occur exception: ", throwable);
            } else {
                // Any other cause keeps the generic 500 result with a fixed error text.
                exceptionResult.setError("Internal Server Error");
                logger.error("[tsf-gateway][" + requestId + "]["
                        + path + "] occur exception: ", throwable);
            }
        } catch (Throwable t) {
            // Whatever fields were set before the failure are kept, and the response below is
            // still written.
            exceptionResult.setError("Unknown Gateway Internal Error");
            logger.error("[tsf-gateway] Can not resolve response body.", t);
        }
        // Serialization sits after the catch, so a body is produced even when resolving the cause
        // failed.
        String body = JacksonSerializer.serializer.serialize(exceptionResult);

        ctx.setResponseBody(body);

        // Adds the same standard response headers that TsfGatewayPostFilter adds on success.
        ZuulHeaderUtil.buildZuulResponseHeader(ctx);

        // 加入响应时长
        Object startTime = ctx.get("TsfRequestStartTime");
        // The instanceof check covers failures that happened before a start time was stored; for
        // example, a start of 1000 and an end of 1250 give "250".
        if (startTime instanceof Long) {
            long endTime = System.currentTimeMillis();
            long span = endTime - (Long) startTime;
            ctx.addZuulResponseHeader("x-mg-span", String.valueOf(span));
        }

        ctx.getResponse().setContentType(ContentType.APPLICATION_JSON.toString());
        // Turning off the forwarded response also makes TsfGatewayPostFilter.shouldFilter return
        // false, so headers are not added a second time.
        ctx.setSendZuulResponse(false);
        // Marks the send-error step as already done so it does not write a second error response.
        ctx.set("sendErrorFilter.ran", true);
        // Clearing the throwable makes error filters that test for one, including this one, skip
        // from here on.
        ctx.set("throwable", null);

        // more logs
        logger.debug("[tsf-gateway] Response Content-Type: {}",
                ctx.getResponse().getContentType());
        // The full body is logged only at debug level.
        logger.debug("[tsf-gateway] Response Body: {}", body);

        return null;
    }
}
