package com.tencent.tsf.gateway.scg.filter;

import com.tencent.tsf.femas.adaptor.tsf.entity.Metadata;
import com.tencent.tsf.femas.adaptor.tsf.util.TagUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 本过滤器在GlobalFilter中，作用是在请求头中统一添加TsfContext中的信息
 *
 */
public class TsfScgFilter implements GlobalFilter, Ordered {

    private Metadata metadata;
    private List<ContextToHeaderInterceptor> contextToHeaderInterceptorList;

    /**
     * The interceptor list must not be null, and an empty list skips the hooks. A null metadata
     * means no TSF-Metadata header is written.
     */
    public TsfScgFilter(Metadata metadata,
        List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
        this.metadata = metadata;
        this.contextToHeaderInterceptorList = contextToHeaderInterceptorList;
    }

    @Override
    public int getOrder() {
        // 10149 places this filter after all of the gateway's negative-order filters.
        return 10149;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // 写入header前执行拦截器
        contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::beforeContextToHeader);
        // The before hooks have already run at this point, so headers are built from the context
        // as it stands after them.
        ServerHttpRequest.Builder builder = exchange.getRequest().mutate();
        //得到TsfCoreContext中的tag信息
        TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
        List<Tag> tags = tsfCoreContext.getTags();
        // An empty tag list leaves any incoming TSF-Tags header as it is rather than clearing it.
        if (!CollectionUtils.isEmpty(tags)) {
            String strTagList = TagUtils.serializeToJson(tags);
            try {
                // 先移除原有的header再重新设置
                builder.headers(httpHeaders -> {
                    if (httpHeaders.containsKey("TSF-Tags")) {
                        httpHeaders.remove("TSF-Tags");
                    }
                });
                // The JSON is URL-encoded so that quotes and non-ASCII characters survive as a
                // header value. Raw JSON is sent only if encoding fails.
                builder.header("TSF-Tags", URLEncoder.encode(strTagList, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                builder.header("TSF-Tags", strTagList);
            }
        }
        //得到TsfCoreContext中的系统tag信息
        List<Tag> systemTags = tsfCoreContext.getSystemTags();
        // An empty system tag list likewise leaves any incoming TSF-System-Tags header untouched.
        if (!CollectionUtils.isEmpty(systemTags)) {
            String strSystemTagList = TagUtils.serializeToJson(systemTags);
            try {
                // 先移除原有的header再重新设置
                builder.headers(httpHeaders -> {
                    if (httpHeaders.containsKey("TSF-System-Tags")) {
                        httpHeaders.remove("TSF-System-Tags");
                    }
                });
                builder.header("TSF-System-Tags",
                    URLEncoder.encode(strSystemTagList, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                builder.header("TSF-System-Tags", strSystemTagList);
            }
        }
        //写入metadata信息
        if (metadata != null) {
            String strMetadata = TagUtils.serializeToJson(metadata);
            try {
                // 先移除原有的header再重新设置
                builder.headers(httpHeaders -> {
                    if (httpHeaders.containsKey("TSF-Metadata")) {
                        httpHeaders.remove("TSF-Metadata");
                    }
                });
                builder.header("TSF-Metadata",
                    URLEncoder.encode(strMetadata, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                builder.header("TSF-Metadata", strMetadata);
            }
        }

        // The request is built before the after hooks run, so any context changes they make do not
        // reach these headers.
        ServerHttpRequest host = builder.build();
        // 写入header后执行拦截器
        contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::afterContextToHeader);
        return chain.filter(exchange.mutate().request(host).build());
    }

}
