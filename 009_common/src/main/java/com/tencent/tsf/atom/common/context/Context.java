package com.tencent.tsf.atom.common.context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.tencent.tsf.femas.adaptor.tsf.common.TsfAdaptorContext;
import com.tencent.tsf.femas.adaptor.tsf.util.TagUtils;
import com.tencent.tsf.femas.common.context.RpcInfo;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.JacksonSerializer;

/**
 * The call context in the compact form RPC attachments carry: static fronts over the one context
 * store (femas Context, TsfAdaptorContext).
 */
public class Context {

    public static RpcInfo getRpcInfo() {
        return com.tencent.tsf.femas.common.context.Context.getRpcInfo();
    }

    /**
     * Clears this thread's context.
     */
    public static void reset() {
        ContextFactory.getContextInstance().reset();
    }

    /**
     * The user tags of the call, as JSON; null when there are none.
     */
    public static String serializeUserTags() {
        List<Tag> tags = tsfContext().getTsfUserTags();
        return tags.isEmpty() ? null : TagUtils.serializeToJson(tags);
    }

    /**
     * An upstream service's user tags: all stay readable as upstream tags, the transitive ones
     * become the user tags of this call.
     */
    public static void deserializeUserTags(String userTags) {
        List<Tag> tags = TagUtils.deserializeTagList(userTags);
        tsfContext().setTsfUpstreamTags(tags);
        tsfContext().setTsfUserTags(tags.stream()
                .filter(tag -> tag.getFlags().contains(Tag.ControlFlag.TRANSITIVE))
                .collect(Collectors.toList()));
    }

    /**
     * This service's system tags and the RPC info values meant to travel (e.g. interface,
     * lane.id), as JSON.
     */
    public static String serializeSystemTags() {
        Map<String, String> systemTags = new HashMap<>(com.tencent.tsf.femas.common.context.Context.SYSTEM_TAGS);
        for (String key : com.tencent.tsf.femas.common.context.Context.RPC_INFO_SERIALIZE_TAGS) {
            String value = getRpcInfo().get(key);
            if (value != null) {
                systemTags.put(key, value);
            }
        }
        return JacksonSerializer.serializer.serialize(systemTags);
    }

    /**
     * An upstream service's system tags, kept in the RPC info as source.&lt;key&gt;.
     */
    public static void deserializeSourceSystemTagsToRpcInfo(String systemTags) {
        Map<String, String> tags = JacksonSerializer.serializer.deserialize(systemTags,
                new TypeReference<Map<String, String>>() {
                });
        tags.forEach(com.tencent.tsf.femas.common.context.Context::putSourceTag);
    }

    private static TsfAdaptorContext tsfContext() {
        return (TsfAdaptorContext) ContextFactory.getContextInstance();
    }
}
