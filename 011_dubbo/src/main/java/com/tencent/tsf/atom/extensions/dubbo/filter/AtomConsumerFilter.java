/*
 * Wraps each Dubbo consumer call with governance. When the RPC info holds a request, it checks
 * that a target instance was chosen and that the circuit breaker admits the call. It then starts
 * client metrics and, if Brave is usable, a client span, and copies tags, service identity and
 * request headers into the attachments that the provider filter reads back. After the call, the
 * outcome goes to the circuit breaker, the metrics and the span, and the request is cleared from
 * the RPC info.
 */
package com.tencent.tsf.atom.extensions.dubbo.filter;

import brave.Span;
import brave.propagation.CurrentTraceContext;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.tencent.tsf.atom.adaptor.tsf.common.TsfContext;
import com.tencent.tsf.atom.adaptor.tsf.governance.metrics.TsfMetrics;
import com.tencent.tsf.atom.adaptor.tsf.governance.metrics.TsfMetricsManager;
import com.tencent.tsf.atom.common.context.Context;
import com.tencent.tsf.femas.common.entity.ErrorStatus;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.util.StringUtils;
import com.tencent.tsf.femas.common.util.TimeUtil;
import com.tencent.tsf.femas.governance.circuitbreaker.FemasCircuitBreakerIsolationLevelEnum;
import com.tencent.tsf.femas.governance.circuitbreaker.service.CircuitBreakerService;
import com.tencent.tsf.atom.monitor.Stat;

import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dubbo consumer Filter
 *
 */
@Activate(group = {"consumer"}, order = -9998)
public class AtomConsumerFilter implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(AtomConsumerFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        Request request = TsfContext.getRpcInfo().getRequest();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[AtomDubboFilter invoke] request:{}, invoker:{}", request, invoker);
        }

        // Without a request there is nothing to govern, so the call goes straight to the next
        // invoker with no breaker check, metrics or span.
        if (request == null) {
            return invoker.invoke(invocation);
        };

        // A request with no target instance cannot be sent, so the call fails here before any
        // breaker permission or metrics are recorded.
        if (request.getTargetServiceInstance() == null) {
            throw new RuntimeException("No available instances.");
        }

        // add circuitBreaker
        if (!CircuitBreakerService.getInstance().tryAcquirePermission(request)) {
            // The circuit breaker denied the call; the target service's isolation level is read
            // only to put it in the error message.
            FemasCircuitBreakerIsolationLevelEnum isolationLevel = CircuitBreakerService.getInstance().getServiceCircuitIsolationLevel(request.getTargetService());
            throw new RuntimeException("CircuitBreaker Error. IsolationLevel : " + isolationLevel +
                    ", Request : " + request);
        }

        // Metrics start only after both checks pass, keyed by target host, port, service name and
        // interface name, and are finished in the finally block below.
        TsfMetrics metrics = TsfMetricsManager.getMetrics(Stat.Kind.CLIENT);
        metrics.start(request.getTargetServiceInstance().getHost(), Integer.toString(request.getTargetServiceInstance().getPort()),
           request.getTargetService().getName(),request.getInterfaceName());

        Span.Kind kind = Span.Kind.CLIENT;
        Span span = null;
        CurrentTraceContext.Scope scope = null;

        //　tracer
        if (TsfDubboTracerManager.isBraveVersionMatch()) {
            Map<String, String> attachments = RpcContext.getContext().getAttachments();

            // The client request wraps the invocation and the context's attachment map, which the
            // injector below writes the trace context into.
            DubboClientRequest dubboClientRequest = new DubboClientRequest(invocation, attachments);
            TsfDubboTracer tsfDubboTracer = TsfDubboTracerManager.getTsfDubboTracer(TsfContext.getServiceName());
            // The client sampler decides sampling; a no-op span skips naming, tagging, injection
            // and start, but a scope is still opened for its context.
            span = tsfDubboTracer.tracer.nextSpan(tsfDubboTracer.clientSampler, dubboClientRequest);
            if (!span.isNoop()) {
                span.kind(kind);
                String method = request.getInterfaceName();
                span.name(method);
                span.remoteServiceName(request.getTargetService().getName());
                span.remoteIpAndPort(request.getTargetServiceInstance().getHost(),request.getTargetServiceInstance().getPort());
                span.tag("remoteInterface", method);

                // When this thread is also serving a call (the provider filter stores the method
                // under "interface"), the span is tagged with the local service.method and an
                // HTTP-style POST and path.
                if(TsfContext.getRpcInfo().get("interface") !=null) {
                    span.tag("localInterface",TsfContext.getServiceName() + "." +TsfContext.getRpcInfo().get("interface"));
                    span.tag("http.method", "POST");
                    span.tag("http.path", TsfContext.getRpcInfo().get("interface"));
                }

                tsfDubboTracer.injector.inject(span.context(), dubboClientRequest);
                span.start();
            }
            scope = tsfDubboTracer.currentTraceContext.newScope(span.context());
        }


        RpcContext context = RpcContext.getContext();
        // Tags are attached only when non-empty; the provider deserializes _ut and _st back into
        // its context.
        String userTags = Context.serializeUserTags();
        if (!StringUtils.isEmpty(userTags)) {
            context.setAttachment("_ut", userTags);
        }

        String systemTags = Context.serializeSystemTags();
        if (!StringUtils.isEmpty(systemTags)) {
            context.setAttachment("_st", systemTags);
        }

        // _sn and _nn carry the target service's name and namespace, _usn this caller's service
        // name and _uai its connection IP; the provider uses them for its service identity,
        // upstream name and fallback remote address.
        Service service = Context.getRpcInfo().getRequest().getTargetService();
        context.setAttachment("_sn", service.getName());
        context.setAttachment("_usn", TsfContext.getServiceName());
        context.setAttachment("_nn", service.getNamespace());

        String ip = TsfContext.getSystemTag("connection.ip");
        context.setAttachment("_uai", ip);

        Map<String, Object> headers = Context.getRpcInfo().getRequest().getHeader();
        // Only String and byte[] header values become attachments; byte arrays are Base64-encoded,
        // e.g. bytes {1,2,3} become "AQID"; any other type is logged and dropped.
        for (Map.Entry<String, Object> entry : headers.entrySet()) {
            if (entry.getValue().getClass() == String.class) {
                context.setAttachment(entry.getKey(), (String) entry.getValue());
            }
            else if(entry.getValue().getClass() == byte[].class) {
                context.setAttachment(entry.getKey() , Base64.getEncoder().encodeToString((byte[]) entry.getValue()));
            }
            else{
                LOGGER.warn("not supportted header type:{} key:{}",entry.getValue().getClass().getName(),entry.getKey());
            }
        }


        long startTime = TimeUtil.currentTimeMillis();
        Throwable error = null;
        Result res = null;

        try {
            res = invoker.invoke(invocation);
        } catch (Throwable rex) {
            error = rex;
            throw rex;
        } finally {
            long duration = TimeUtil.currentTimeMillis() - startTime;

            ErrorStatus statusCode = ErrorStatus.OK;
            // The call counts as failed if it threw or returned a Result holding an exception; the
            // breaker gets the elapsed milliseconds and the Result's exception when there is one,
            // otherwise the thrown one.
            if ((res != null && res.hasException()) || error !=null) {
                statusCode = ErrorStatus.INTERNAL;
                if (res != null && res.hasException()) {
                    CircuitBreakerService.getInstance().handleFailedServiceRequest(request, duration, res.getException());
                } else {
                    CircuitBreakerService.getInstance().handleFailedServiceRequest(request, duration, error);
                }
            }
            else {
                CircuitBreakerService.getInstance().handleSuccessfulServiceRequest(request, duration);
            }

            metrics.finish(statusCode);
            finish(scope, span, error, statusCode);
            // Clearing the request means a later call that finds no request passes through
            // unchecked instead of reusing this call's target.
            TsfContext.getRpcInfo().setRequest(null);
        }

        return res;
    }

    // Closes the scope first, then tags and finishes the span; with tracing off the span is null
    // and only the scope step applies. An error tags status 500 and its message, or its class name
    // when the message is null; a non-OK status without an error tags its code and message.
    public void finish(CurrentTraceContext.Scope scope, Span span, Throwable err, ErrorStatus status) {
        if(scope !=null) {
            scope.close();
        }

        if (span == null) {
            return;
        }
        if (err != null) {
            span.error(err);
            span.tag("resultStatus", "500");
            span.tag("exception", err.getMessage() != null ? err.getMessage() : err.getClass().getName());
            span.error(err).finish();
        } else if (status == null || status.equals(ErrorStatus.OK)) {
            span.tag("resultStatus", "200");
        } else {
            span.tag("resultStatus", status.StatusCode());
            if (status.getMessage() != null) {
                span.tag("exception", status.getMessage());
            }
        }
        span.finish();
    }
}
