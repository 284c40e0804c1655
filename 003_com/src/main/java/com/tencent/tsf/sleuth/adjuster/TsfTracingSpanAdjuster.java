/*
 * Fills in and enriches each finished zipkin span with data from the per-thread tracing context
 * and from TsfContextCore before it is reported. adjust copies the span into a builder and runs
 * fixed steps in order: name, local endpoint, remote endpoint, interface, status and exception
 * tags, custom and system tags, tracing tags, a metadata annotation, then version compatibility.
 * Name, endpoint fields and the four context tags are only filled where the span lacks them, while
 * custom, system and tracing tags are always put and may overwrite. tsfTracingConfiguration is
 * read only by the compatibility step.
 */
package com.tencent.tsf.sleuth.adjuster;

import com.google.gson.Gson;
import com.tencent.tsf.sleuth.config.TsfTracingConfiguration;
import com.tencent.tsf.sleuth.constant.TsfTracingConstant;
import com.tencent.tsf.sleuth.context.TsfTracingContext;
import com.tencent.tsf.sleuth.context.TsfTracingContextHolder;
import com.tencent.tsf.sleuth.util.InetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import zipkin2.Endpoint;
import zipkin2.Span;

public class TsfTracingSpanAdjuster {

    /**
     * spring自动注入
     */
    @Autowired
    private TsfTracingConfiguration tsfTracingConfiguration;

    /**
     * Private, so instances come only from create or BUILDER; the autowired configuration is
     * injected only when Spring manages the returned object, as the spanAdjuster bean does.
     */
    private TsfTracingSpanAdjuster() {

    }

    /**
     * 常量定义-private
     */
    private final static String TAG_KEY_LOCAL_INTERFACE = "localInterface";
    private final static String TAG_KEY_REMOTE_INTERFACE = "remoteInterface";
    private final static String TAG_KEY_RESULT_STATUS = "resultStatus";
    private final static String TAG_KEY_EXCEPTION = "exception";
    /**
     * Written as resultStatus in place of any 2xx code when compatVersion is "1.10.0".
     */
    private final static String COMPATE_VERSION_10_SUCCESS_CODE = "success";

    /**
     * Every step reads the original span rather than the builder, so checks see the span's own
     * values and not ones filled in by earlier steps. adjustCompatVersion must stay last because
     * it overwrites resultStatus and may set the kind.
     */
    public Span adjust(Span span) {
        // 获取当前链路的上下文
        TsfTracingContext context = TsfTracingContextHolder.get();
        // 获取当前SPAN的建造器
        Span.Builder adjustedSpanBuilder = span.toBuilder();

        adjustSpanName(adjustedSpanBuilder, span, context);

        adjustLocalEndpoint(adjustedSpanBuilder, span, context);

        adjustRemoteEndpoint(adjustedSpanBuilder, span, context);

        adjustTags(adjustedSpanBuilder, span, context);

        adjustTracingTags(adjustedSpanBuilder, span, context);

        adjustCustomMetadata(adjustedSpanBuilder, span, context);

        adjustCompatVersion(adjustedSpanBuilder, span, context);

        return adjustedSpanBuilder.build();
    }


    /**
     * SPAN名为空时，使用上下文中的TSF SPAN名
     *
     * @param adjustedSpanBuilder 源SPAN构造器
     * @param span  源SPAN
     * @param context 上下文
     */
    private void adjustSpanName(Span.Builder adjustedSpanBuilder, Span span, TsfTracingContext context) {
        // StringUtils.isEmpty is true for both null and "", so only a missing name is replaced,
        // with a name the context picks by span kind.
        if (StringUtils.isEmpty(span.name())) {
            adjustedSpanBuilder.name(context.getTsfSpanName(span.kind()));
        }
    }

    /**
     * 调整当前SPAN的本地网络信息
     *
     * @param adjustedSpanBuilder SPAN构造器
     * @param span SPAN实例
     * @param context TRACING上下文
     */
    private void adjustLocalEndpoint(Span.Builder adjustedSpanBuilder, Span span, TsfTracingContext context) {
        // Starting from a copy of the existing endpoint keeps the fields already set. ip, port and
        // serviceName are each taken from the context only when missing, so an endpoint with ipv4
        // but no port keeps its address and gains the context port.
        Endpoint.Builder adjustedLocalEndpointBuilder = null;
        if (null == span.localEndpoint()) {
            adjustedLocalEndpointBuilder = Endpoint.newBuilder();
        } else {
            adjustedLocalEndpointBuilder = span.localEndpoint().toBuilder();
        }
        if (null == span.localEndpoint() || StringUtils.isEmpty(span.localEndpoint().ipv4())) {
            adjustedLocalEndpointBuilder.ip(context.getLocalIpv4(span.kind()));
        }
        if (null == span.localEndpoint() || null == span.localEndpoint().port()) {
            adjustedLocalEndpointBuilder.port(context.getLocalPort(span.kind()));
        }
        if (null == span.localEndpoint() || StringUtils.isEmpty(span.localEndpoint().serviceName())) {
            adjustedLocalEndpointBuilder.serviceName(context.getLocalServiceName(span.kind()));
        }
        adjustedSpanBuilder.localEndpoint(adjustedLocalEndpointBuilder.build());
    }

    /**
     * 调整当前SPAN的远程服务网络信息
     *
     * @param adjustedSpanBuilder SPAN构造器
     * @param span SPAN实例
     * @param context 上下文
     */
    private void adjustRemoteEndpoint(Span.Builder adjustedSpanBuilder, Span span, TsfTracingContext context) {
        Endpoint.Builder adjustedRemoteEndpointBuilder = null;
        if (null == span.remoteEndpoint()) {
            adjustedRemoteEndpointBuilder = Endpoint.newBuilder();
        } else {
            adjustedRemoteEndpointBuilder = span.remoteEndpoint().toBuilder();
        }
        if (null == span.remoteEndpoint() || StringUtils.isEmpty(span.remoteEndpoint().ipv4())) {
            adjustedRemoteEndpointBuilder.ip(context.getRemoteIpv4(span.kind()));
        }
        if (null == span.remoteEndpoint() || null == span.remoteEndpoint().port()) {
            adjustedRemoteEndpointBuilder.port(context.getRemotePort(span.kind()));
        }
        if (null == span.remoteEndpoint() || StringUtils.isEmpty(span.remoteEndpoint().serviceName())) {
            // A CLIENT span whose context has no remote service name is named after the remote
            // address instead. Other kinds take the context name as it is, even when it is empty.
            if(StringUtils.isEmpty(context.getRemoteServiceName(span.kind())) && Span.Kind.CLIENT.equals(span.kind())) {
                /**
                 * 客户端SPAN没有remoteServiceName时，以ip:port作为remoteServiceName
                 */
                Integer parsedPort = InetUtil.parsePort(context.getRemotePort(span.kind()));
                String serviceName = null == parsedPort ? context.getRemoteIpv4(span.kind())
                        : context.getRemoteIpv4(span.kind()) + ":" + parsedPort;
                adjustedRemoteEndpointBuilder.serviceName(serviceName);
            } else {
                adjustedRemoteEndpointBuilder.serviceName(context.getRemoteServiceName(span.kind()));
            }
        }
        adjustedSpanBuilder.remoteEndpoint(adjustedRemoteEndpointBuilder.build());


    }

    /**
     * 调整当前SPAN的标签
     *
     * @param adjustedSpanBuilder SPAN构造器
     * @param span SPAN实例
     * @param context TRACING上下文
     */
    private void adjustTags(Span.Builder adjustedSpanBuilder, Span span, TsfTracingContext context) {
        // Each of these four tags is copied from the context only when the span's own value is
        // null or empty and the context value is not null. An existing non-empty tag is kept.
        if (null == span.tags() || StringUtils.isEmpty(span.tags().get(TAG_KEY_LOCAL_INTERFACE))
                && null != context.getLocalInterface(span.kind())) {
            adjustedSpanBuilder.putTag(TAG_KEY_LOCAL_INTERFACE, context.getLocalInterface(span.kind()));
        }
        if (null == span.tags() || StringUtils.isEmpty(span.tags().get(TAG_KEY_REMOTE_INTERFACE))
                && null != context.getRemoteInterface(span.kind())) {
            adjustedSpanBuilder.putTag(TAG_KEY_REMOTE_INTERFACE, context.getRemoteInterface(span.kind()));
        }
        if (null == span.tags() || StringUtils.isEmpty(span.tags().get(TAG_KEY_RESULT_STATUS))
                && null != context.getResultStatus(span.kind())) {
            adjustedSpanBuilder.putTag(TAG_KEY_RESULT_STATUS, context.getResultStatus(span.kind()));
        }
        if (null == span.tags() || StringUtils.isEmpty(span.tags().get(TAG_KEY_EXCEPTION))
                && null != context.getException(span.kind())) {
            adjustedSpanBuilder.putTag(TAG_KEY_EXCEPTION, context.getException(span.kind()));
        }

        // 添加自定义标签
        List<Tag> customTags = TsfContextCore.getCurrentTags(Tag.Scene.SLEUTH);
        if (!CollectionUtils.isEmpty(customTags)) {
            for (Tag tag : customTags) {
                // Key and value are cut separately to maxCustomTagLength characters, so with a
                // limit of 4 a key "region" is stored as "custom.regi". Two keys that become equal
                // after cutting collapse into one tag holding the later value.
                String key = tag.getKey().length() > TsfTracingConstant.maxCustomTagLength ? tag.getKey().substring(0, TsfTracingConstant.maxCustomTagLength) : tag.getKey();
                String value = tag.getValue().length() > TsfTracingConstant.maxCustomTagLength ? tag.getValue().substring(0, TsfTracingConstant.maxCustomTagLength) : tag.getValue();

                StringBuffer sb = new StringBuffer();
                sb.append("custom.").append(key);
                adjustedSpanBuilder.putTag(sb.toString(), value);
            }
        }

        //添加系统标签
        List<Tag> systemTags = new ArrayList<>();
        //客户端SPAN取当前系统标签，其余取上游系统标签
        if (Span.Kind.CLIENT.equals(span.kind())) {
            systemTags = TsfContextCore.getCurrentSystemTags(Tag.Scene.NO_SPECIFIC);
        } else {
            systemTags = TsfContextCore.getUpstreamSystemTags(Tag.Scene.NO_SPECIFIC);
        }

        // Same cutting as for custom tags, but with maxSystemTagLength and the "tsf." prefix. The
        // different prefixes keep system tags from replacing custom ones.
        if (!CollectionUtils.isEmpty(systemTags)) {
            for (Tag tag : systemTags) {
                String key = tag.getKey().length() > TsfTracingConstant.maxSystemTagLength ? tag.getKey().substring(0, TsfTracingConstant.maxSystemTagLength) : tag.getKey();
                String value = tag.getValue().length() > TsfTracingConstant.maxSystemTagLength ? tag.getValue().substring(0, TsfTracingConstant.maxSystemTagLength) : tag.getValue();

                StringBuffer sb = new StringBuffer();
                sb.append("tsf.").append(key);
                adjustedSpanBuilder.putTag(sb.toString(), value);
            }
        }

    }

    /**
     * 调整当前SPAN的链路标签
     *
     * @param adjustedSpanBuilder SPAN构造器
     * @param span SPAN实例
     * @param context TRACING上下文
     */
    private void adjustTracingTags(Span.Builder adjustedSpanBuilder, Span span, TsfTracingContext context) {
        // Every entry is put as its toString text, replacing any tag of the same name set earlier
        // in adjust, including the four context tags.
        HashMap<String, Object> tags = context.getTracingTags(span.kind());
        Iterator<Map.Entry<String, Object>> entryIterator = tags.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, Object> entry = entryIterator.next();
            adjustedSpanBuilder.putTag(entry.getKey(), entry.getValue().toString());
        }
    }

    /**
     * 将用户自定义元数据以JSON注解的形式写入SPAN
     *
     * @param adjustedSpanBuilder SPAN构造器
     * @param span SPAN实例
     * @param context TRACING上下文
     */
    private void adjustCustomMetadata(Span.Builder adjustedSpanBuilder, Span span, TsfTracingContext context) {
        Object object = TsfContextCore.getCustomMetadata();
        if(null != object){
            Gson gson = new Gson();
            String objectStr = gson.toJson(object);
            // The whole Gson JSON text is cut to maxCustomMetadataLength characters, so a long
            // value can end as incomplete JSON.
            String value = objectStr.length() > TsfTracingConstant.maxCustomMetadataLength ? objectStr.substring(0, TsfTracingConstant.maxCustomMetadataLength) : objectStr;
            // Zipkin annotation timestamps are in microseconds, hence milliseconds times 1000, so
            // 1500 ms becomes 1500000. Each call adds a new annotation and leaves existing ones
            // alone.
            adjustedSpanBuilder.addAnnotation(System.currentTimeMillis() * 1000, value);
        }
    }

    /**
     * 按配置的兼容版本调整当前SPAN
     *
     * @param adjustedSpanBuilder SPAN构造器
     * @param span SPAN实例
     * @param context TRACING上下文
     */
    private void adjustCompatVersion(Span.Builder adjustedSpanBuilder, Span span, TsfTracingContext context) {
        // Only the exact string "1.10.0" changes anything; a null, empty or other value leaves the
        // span as earlier steps built it.
        if (!StringUtils.isEmpty(tsfTracingConfiguration.getCompatVersion())) {
            switch (tsfTracingConfiguration.getCompatVersion()) {
                case "1.10.0":
                    adjustCompateVersion10(adjustedSpanBuilder, span, context);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 兼容版本1.10.0, 在服务端恢复success返回码
     *
     * @param adjustedSpanBuilder SPAN构造器
     * @param span SPAN实例
     * @param context TRACING上下文
     */
    private void adjustCompateVersion10(Span.Builder adjustedSpanBuilder, Span span, TsfTracingContext context) {
        //服务端恢复success返回码
        if (!StringUtils.isEmpty(context.getResultStatus((span.kind())))
                && context.getResultStatus((span.kind())).startsWith("2")) {
            // Any context status starting with "2", such as "200" or "204", is replaced by
            // "success", overwriting whatever adjustTags or the tracing tags put under
            // resultStatus.
            adjustedSpanBuilder.putTag(TAG_KEY_RESULT_STATUS, COMPATE_VERSION_10_SUCCESS_CODE);
        }
        // In this mode a span that carries no kind is reported as SERVER.
        if(null == span.kind()) {
            adjustedSpanBuilder.kind(Span.Kind.SERVER);
        }
    }

    /**
     * 新建构造器
     *
     * @return 构造器
     */
    public static BUILDER newBuilder() {
        return new BUILDER();
    }

    /**
     * 创建SPAN调整器
     *
     * @return TsfTracingSpanAdjuster
     */
    public static TsfTracingSpanAdjuster create() {
        return newBuilder().build();
    }

    /**
     * The adjuster is created in the constructor and build returns that same instance each time,
     * so one BUILDER yields one adjuster. create makes a new BUILDER per call and so returns a new
     * adjuster each time.
     */
    public static class BUILDER {

        private TsfTracingSpanAdjuster spanAdjuster;

        public BUILDER() {
            spanAdjuster = new TsfTracingSpanAdjuster();
        }

        public TsfTracingSpanAdjuster build() {
            return spanAdjuster;
        }
    }
}
