/*
 * Links CMQ messages into Brave traces. Trace IDs travel in a JsonObject carrier read by an
 * extractor built from the shared Tracing's propagation. extractSpan turns an extracted context
 * into a finished SERVER child span tagged with the CMQ endpoint, action and result. The
 * joinBatchReceiveSpan overloads put a span into scope on the current thread: one rebuilds it from
 * a message's IDs, the other uses the span the message carries. The remote ip and port are parsed
 * again from the configured endpoint each time a span is tagged, and host names go through a DNS
 * lookup.
 */
package com.tencent.tsf.sleuth.instrument.cmq;

import brave.Span;
import brave.Tracing;
import brave.propagation.Propagation;
import brave.propagation.TraceContext;
import brave.propagation.TraceContextOrSamplingFlags;

import com.google.gson.JsonObject;
import com.qcloud.cmq.Message;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.util.IPAddressUtil;

/**
 * Join to cmqSpan.
 */
public class JoinSapn {
    private static final Logger LOG = LoggerFactory.getLogger(JoinSapn.class);
    /**
     * addProperty stores each propagation value as a JSON string and replaces any existing
     * property with the same key.
     */
    private static final Propagation.Setter<JsonObject, String> SETTER = (carrier, key, value) -> carrier.addProperty(key, value);
    /**
     * A missing key yields "" rather than null; Brave sees an empty header value instead of an
     * absent one.
     */
    private static final Propagation.Getter<JsonObject, String> GETTER = (carrier, key) -> {
        if (!carrier.has(key)) {
            return "";
        }
        return carrier.get(key).getAsString();
    };
    private final Tracing tracing;
    private final CMQConfiguration cmqConfiguration;
    private final TraceContext.Extractor<JsonObject> extractor;
    private final TraceContext.Injector<JsonObject> injector;

    /**
     * Tracing
     * @param tracing (Tracing)
     * @param cmqConfiguration (CMQConfiguration)
     */
    public JoinSapn(Tracing tracing, CMQConfiguration cmqConfiguration) {
        this.tracing = tracing;
        this.injector = tracing.propagation().injector(SETTER);
        this.extractor = tracing.propagation().extractor(GETTER);
        this.cmqConfiguration = cmqConfiguration;
    }

    /**
     * Judge ip or host name
     * @param ipStr (String)
     * @return boolean
     */
    private boolean isIp(String ipStr) {
        boolean isIpv4 = IPAddressUtil.isIPv4LiteralAddress(ipStr);
        boolean isIpv6 = IPAddressUtil.isIPv6LiteralAddress(ipStr);
        return isIpv4 || isIpv6;
    }

    /**
     * Get ip by host name.
     * @param host (String)
     * @return String
     */
    private String getIpByHost(String host) {
        try {
            // This is a blocking DNS lookup on every tagged span; an unknown host is logged and
            // gives "".
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            LOG.error("parse host error", e);
            return "";
        }
    }

    /**
     * Get ip and port from endpoint.
     * @return (String[])
     */
    private String[] getIpAndPort() {
        String host = "";
        String port = "";
        if (cmqConfiguration.getEndpoint().startsWith("https")) {
            host = cmqConfiguration.getEndpoint().substring(8);
            port = "443";
        } else {
            host = cmqConfiguration.getEndpoint().substring(7);
            port = "80";
        }
        // host may carry a port, e.g. host:80
        String[] tmp = host.split(":");
        String[] result = new String[2];
        if (tmp.length == 2) {
            result[0] = tmp[0];
            result[1] = tmp[1];
        } else if (tmp.length == 1) {
            result[0] = tmp[0];
            result[1] = port;
        } else {
            throw new RuntimeException("Invalid parameter:endpoint: " + cmqConfiguration.getEndpoint());
        }
        return result;
    }

    /**
     * Tag span info.
     * @param span (Span)
     * @param action (String)
     * @param remoteInterface (String)
     * @param code (int)
     */
    public void tagSpanInfo(Span span, String action, String remoteInterface, int code) {
        // Integer.parseInt throws NumberFormatException if the port part is not numeric, e.g.
        // "8443/path". Any non-zero code, including CMQ_ERROR_CODE -1, is tagged "error" and its
        // value is also recorded as cmqResultCode.
        span.remoteServiceName("cmq");
        String[] ipAndPort = getIpAndPort();
        String ip;
        if (isIp(ipAndPort[0])) {
            ip = ipAndPort[0];
        } else {
            ip = getIpByHost(ipAndPort[0]);
        }
        span.remoteIpAndPort(ip, Integer.parseInt(ipAndPort[1]));
        span.tag("localComponent", "ms");
        span.tag("remoteComponent", "cmq");
        span.tag("localInterface", action);
        span.tag("remoteInterface", remoteInterface);
        if (code == CMQConstant.CMQ_SUCCESS_CODE) {
            span.tag("resultStatus", CMQConstant.RESULT_SUCCESS);
        } else {
            span.tag("resultStatus", CMQConstant.RESULT_FAILED);
            span.tag("cmqResultCode", String.valueOf(code));
        }
    }

    /**
     * Set span for consume.
     * @param span (Span)
     * @param action (String)
     * @param remoteInterface(String)
     * @param code (int)
     */
    private void setCMQServerSpan(Span span, String action, String remoteInterface, int code) {
        // The span name and the "action" tag both take the action, and the kind is SERVER for the
        // consume side.
        span.name(action).kind(Span.Kind.SERVER).tag("action", action);
        tagSpanInfo(span, action, remoteInterface, code);
        if (code == CMQConstant.CMQ_SUCCESS_CODE) {
            span.tag("resultStatus", CMQConstant.RESULT_SUCCESS);
        }
    }

    /**
     * Get spanContext from message,and make childSpan.
     * @param extractContext
     * @param action
     * @return
     */
    public Span extractSpan(JsonObject extractContext, String action, String remoteInterface, int code) {
        // Returns null when no trace context is found, e.g. only sampling flags. Otherwise the
        // span is started before tagging and finished right after, so it is already finished on
        // return and its duration covers only the tagging, including any DNS lookup.
        Span serverSpan = null;
        TraceContextOrSamplingFlags extract = extractor.extract(extractContext);
        if (extract != null) {
            if (extract.context() != null) {
                serverSpan = tracing.tracer().newChild(extract.context());
                serverSpan.start();
                setCMQServerSpan(serverSpan, action, remoteInterface, code);
                tracing.tracer().joinSpan(serverSpan.context());
                serverSpan.finish();
            }
        }
        return serverSpan;
    }

    private void joinBatchReceiveSpan(Span span) {
        tracing.tracer().withSpanInScope(span);
    }

    /**
     * batch receive span.
     * @param message
     * @return
     */
    public boolean joinBatchReceiveSpan(Message message) {
        // Zero trace or span IDs mean the message carries no trace, so false is returned and
        // nothing is scoped; a parentId of 0 makes the rebuilt context a root.
        if (message.traceId != 0L && message.spanId != 0L) {
            // toSpan only wraps the rebuilt context; the span is not started here.
            Span span = tracing.tracer().toSpan(TraceContext.newBuilder().traceId(message.traceId)
                    .spanId(message.spanId).parentId(message.parentId).build());
            joinBatchReceiveSpan(span);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Receive span from com.qcloud.cmq.client.consumer.Message.
     * @param message
     * @return
     */
    public boolean joinBatchReceiveSpan(com.qcloud.cmq.client.consumer.Message message) {
        // The consumer Message already holds a Span, so it is scoped directly without rebuilding
        // its IDs.
        if (null != message.getSpan()) {
            joinBatchReceiveSpan(message.getSpan());
            return true;
        } else {
            return false;
        }
    }
}
