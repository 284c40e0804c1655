/*
 * Wraps each Dubbo provider call to rebuild the caller's context and enforce governance before the
 * service runs. It reads the attachments the consumer filter sets (service name, namespace,
 * upstream name, tags, caller IP). When no service name arrives, it falls back to this provider's
 * own registered service. It records these values in the RPC info, starts server metrics, and
 * joins or starts a server span when the caller named itself. The call is rejected if
 * authentication or rate limiting fails; otherwise the service is invoked and the metrics and span
 * are finished with the outcome.
 */
package com.tencent.tsf.atom.extensions.dubbo.filter;

import brave.Span;
import brave.propagation.CurrentTraceContext;
import brave.propagation.TraceContextOrSamplingFlags;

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
import com.tencent.tsf.atom.extensions.dubbo.registry.AtomDubboRegistry;
import com.tencent.tsf.femas.common.entity.ErrorStatus;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.util.StringUtils;
import com.tencent.tsf.atom.governance.auth.AuthorizationManager;
import com.tencent.tsf.femas.governance.ratelimit.RateLimiterManager;
import com.tencent.tsf.atom.monitor.Stat;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dubbo ServerProvider Filter
 *
 */
@Activate(group = {"provider"}, order = -9998)
public class AtomProviderFilter implements Filter{

    private static final Logger logger = LoggerFactory.getLogger(AtomProviderFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        RpcContext context = RpcContext.getContext();
        String serviceName = context.getAttachment("_sn");
        String upstreamServiceName = context.getAttachment("_usn");

        if (logger.isDebugEnabled()) {
            logger.debug("[AtomDubboFilter invoke] serviceName:{}, invoker:{}", serviceName, invoker);
        }

        String namespace = context.getAttachment("_nn");
        if (StringUtils.isEmpty(serviceName)) {
            // A caller that names no service is checked by this provider's own rules, under the
            // service and namespace it registered with.
            Service own = AtomDubboRegistry.buildService(invoker.getUrl());
            serviceName = own.getName();
            namespace = own.getNamespace();
        }
        // The reset runs before the incoming tags are deserialized, so the tags restored below are
        // not wiped by it.
        Context.reset();

        // This service identity is what authentication and rate limiting are checked against.
        Service service = new Service(namespace, serviceName);
        TsfContext.putCurrentServiceName(serviceName);

        String userTags = context.getAttachment("_ut");
        String systemTags = context.getAttachment("_st");
        if (!StringUtils.isEmpty(userTags)) {
            Context.deserializeUserTags(userTags);
        }
        if (!StringUtils.isEmpty(systemTags)) {
            Context.deserializeSourceSystemTagsToRpcInfo(systemTags);
        }

        TsfContext.getRpcInfo().put("source.service.name",upstreamServiceName);
        TsfContext.getRpcInfo().put("service.name",serviceName);
        // The method name is stored under "interface"; the span name and tags read it back from
        // here.
        TsfContext.getRpcInfo().put("interface",invocation.getMethodName());

        // metrics
        TsfMetrics metrics = TsfMetricsManager.getMetrics(Stat.Kind.SERVER);
        InetSocketAddress remoteAddress = RpcContext.getContext().getRemoteAddress();
        // With no remote address, a placeholder is built from the _uai attachment with port 1, or
        // with an empty host when _uai is absent, so metrics and span still get a host and port.
        if(remoteAddress == null) {
            String ip = context.getAttachment("_uai");
            remoteAddress = InetSocketAddress.createUnresolved(ip == null ? "" : ip, 1);
        }
        // A failure to start metrics is only logged; the call goes on.
        try {
            metrics.start(remoteAddress.getHostName() , String.valueOf(remoteAddress.getPort()),
                    TsfContext.getSourceServiceName(), TsfContext.getRpcInfo().get("source.interface"));
        }catch (Exception e){
            logger.warn("[TSF DUBBO PROVIDER FILTER] Tracing failed.");
        }

        //　tracer
        Span.Kind kind = Span.Kind.SERVER;
        Span span = null;
        CurrentTraceContext.Scope scope = null;
        if (TsfDubboTracerManager.isBraveVersionMatch()) {
            Invocation rpcInvocation = invocation;
            DubboServerRequest serverRequest = new DubboServerRequest(rpcInvocation, rpcInvocation.getAttachments());
            TsfDubboTracer tsfDubboTracer = TsfDubboTracerManager.getTsfDubboTracer(serviceName);
            // Reads any propagated trace context or sampling flags from the invocation's
            // attachments.
            TraceContextOrSamplingFlags extracted = tsfDubboTracer.extractor.extract(serverRequest);
            // A span is made only when the caller sent _usn, which the consumer filter sets;
            // otherwise span and scope stay null and finish skips them.
            if (StringUtils.isNotEmpty(upstreamServiceName)) {
                span = nextSpan(tsfDubboTracer, extracted, serverRequest);
                if (!span.isNoop()) {
                    span.kind(kind);
                    span.name(TsfContext.getRpcInfo().get("interface"));
                    span.remoteServiceName(upstreamServiceName);
                    span.remoteIpAndPort(remoteAddress.getHostName(),remoteAddress.getPort());

                    span.tag("localInterface", TsfContext.getServiceName() + "." + TsfContext.getRpcInfo().get("interface"));
                    span.tag("http.method", "POST");
                    span.tag("http.path", TsfContext.getRpcInfo().get("interface"));
                    span.start();
                }
                scope = tsfDubboTracer.currentTraceContext.newScope(span.context());
            }
        }

        // 鉴权
        if (!AuthorizationManager.authenticate(service)){
            // Authentication runs before rate limiting, so a call refused here never reaches
            // acquire; each rejection finishes the span and metrics with its own status and throws
            // without invoking the service.
            RuntimeException err = new RuntimeException("Auth failed.");
            finish(scope, span, err, ErrorStatus.UNAUTHENTICATED);
            metrics.finish(ErrorStatus.UNAUTHENTICATED);
            throw err;
        }

        // 限流
        if (!RateLimiterManager.acquire(service)) {
            RuntimeException err = new RuntimeException("Rate limit failed.");
            finish(scope, span, err, ErrorStatus.RESOURCE_EXHAUSTED);
            metrics.finish(ErrorStatus.RESOURCE_EXHAUSTED);
            throw err;
        }
        Throwable error = null;
        Result res = null;
        try {
            res = invoker.invoke(invocation);
        } catch (Throwable e) {
            error = e;
            throw e;
        }
        finally {
            // A completed call reports only OK or INTERNAL: a throw and a Result carrying an
            // exception both count as INTERNAL.
            ErrorStatus statusCode = ErrorStatus.OK;
            if (error != null || (res != null && res.hasException())) {
                statusCode = ErrorStatus.INTERNAL;
            }

            metrics.finish(statusCode);
            finish(scope, span, error, statusCode);
        }

        return res;
    }

    // If the caller sent no sampling decision, the server sampler is asked, and a null answer
    // leaves the flags as they are. A propagated trace context is joined through joinSpan;
    // otherwise a new span is started from the extracted flags.
    Span nextSpan(TsfDubboTracer tsfDubboTracer, TraceContextOrSamplingFlags extracted, DubboServerRequest request) {
        Boolean sampled = extracted.sampled();

        // only recreate context if necessary
        if (sampled == null && (sampled = tsfDubboTracer.severSampler.trySample(request)) != null) {
            extracted = extracted.sampled(sampled.booleanValue());
        }
        return extracted.context() != null
                ? tsfDubboTracer.tracer.joinSpan(extracted.context())
                : tsfDubboTracer.tracer.nextSpan(extracted);
    }


    // Works like the consumer filter's finish, except that a null error message is tagged as the
    // string "null".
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
            span.tag("exception", String.valueOf(err.getMessage()));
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
