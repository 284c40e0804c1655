/*
 * Rewrites a request URI's path with the first path-rewrite rule whose regex matches it, after
 * checking that rule's blocked flag. rewritePath acts only when the current Femas RPC request
 * targets a RewriteServiceInstance. It takes the rules from that instance's route destination and
 * fills ${namespace} and ${service} from the target service. A blocked match reaches the caller as
 * IllegalStateException; any other failure is logged and the original URI is kept.
 */
package com.tencent.tsf.rewrite;

import com.tencent.tsf.femas.adaptor.tsf.governance.router.rewrite.RewriteServiceInstance;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.util.CollectionUtil;
import com.tencent.tsf.gateway.core.model.PathRewrite;

import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathRewriteUtil {

    private static final Logger logger = LoggerFactory.getLogger(PathRewriteUtil.class);

    /**
     * Compared ignoring case against PathRewrite.getBlocked(), so "y" also marks a rule as
     * blocked.
     */
    private static final String BLOCKED = "Y";

    /**
     * 对指定路径进行重写
     *
     * @param requestUrl 原路径 例:"/controller/path", "/service/path",
     * @return 可能被重写为 例:"/controller/newPath", "/service/newPath"
     */
    public static URI rewritePath(URI requestUrl) {
        // 获取femas-rpc request, 如果不为空，且targetInstance是因重写生成的重写实例，则说明需要重写路径
        Request femasRequest = Context.getFemasRpcRequest();
        // With no request in context, or any other kind of target instance, requestUrl is returned
        // unchanged.
        if (null != femasRequest && femasRequest.getTargetServiceInstance() instanceof RewriteServiceInstance) {
            RewriteServiceInstance rewriteServiceInstance = (RewriteServiceInstance) femasRequest
                    .getTargetServiceInstance();
            URI newRequestUrl;
            String newPath = "";
            try {
                newPath = getNewPath(rewriteServiceInstance.getRouteDestRewrite().getPathRewrites(),
                        requestUrl.getPath(),
                        femasRequest.getTargetService().getNamespace(),
                        femasRequest.getTargetService().getName());
                //重构requestUrl
                URIBuilder uriBuilder = new URIBuilder(requestUrl);
                // 设置 URI 的路径部分
                uriBuilder.setPath(newPath);
                // Only the path was replaced; the builder was seeded with requestUrl, so scheme,
                // host, port, query and fragment carry over unchanged.
                newRequestUrl = uriBuilder.build();

                if (logger.isDebugEnabled()) {
                    logger.debug("Rewrite path [{}] to [{}].", requestUrl, newRequestUrl);
                }
                return newRequestUrl;
            } catch (IllegalStateException e) {
                throw e;
            } catch (Exception e) {
                logger.warn("Rewrite path [{}] to [{}] failed.", newPath, requestUrl.toString(), e);
            }
        }
        // Reached when no rewrite applies or when rewriting failed with a non-blocking exception.
        return requestUrl;
    }

    /**
     * 对指定路径进行重写
     *
     * @param pathRewrites 路径重写规则
     * @param path         原路径 例:"/controller/path", "/service/path",
     * @return 可能被重写为 例:"/controller/newPath", "/service/newPath"
     */
    public static String getNewPath(List<PathRewrite> pathRewrites, String path) {
        // With a null namespace and service name, ${namespace} and ${service} are never
        // substituted.
        return getNewPath(pathRewrites, path, null, null);
    }

    /**
     * 对指定路径进行重写
     *
     * @param pathRewrites 路径重写规则
     * @param path         原路径 例:"/controller/path", "/service/path",
     * @param namespace    微服务名称空间
     * @param serviceName  微服务名称
     * @return 可能被重写为 例:"/controller/newPath", "/service/newPath"
     */
    public static String getNewPath(List<PathRewrite> pathRewrites, String path, String namespace, String serviceName) {
        // Stays equal to path when the list is null or empty, or when no rule matches.
        String newPath = path;
        if (CollectionUtil.isNotEmpty(pathRewrites)) {
            for (PathRewrite pathRewrite : pathRewrites) {
                String regex = pathRewrite.getRegex();
                String replacement = pathRewrite.getReplacement();
                //判断是否在黑名单, 在黑名单中抛出异常快速失败，这里的逻辑主要匹配敏感字，为了匹配到配置中敏感字对应的真实请求路径请求直接快速失败.
                String blockedRegex = replacement.replaceAll("\\$(\\d+|\\{[^/]+?\\})", ".*");

                // Blocking applies when the incoming path fully matches that pattern, checked rule
                // by rule in list order; rules after the first rewriting match are not checked.
                if (!StringUtils.isBlank(blockedRegex) && BLOCKED.equalsIgnoreCase(pathRewrite.getBlocked())
                        && path.matches(blockedRegex)) {
                    String msg = String.format("[PathRewriteUtil] uri is blocked by rule. uri: [%s] rule: [%s] -> "
                                    + "[%s]",
                            path,
                            regex, replacement);
                    logger.warn(msg);
                    throw new IllegalStateException(msg);
                }
                //返回值中处理额外的$占位符，例如 /${namespace}/${service} 占位符可以会返回真实的服务名和空间
                if (StringUtils.isNotEmpty(namespace) && StringUtils.contains(replacement, "${namespace}")) {
                    // Example: replacement "/${namespace}/${service}/$1" with namespace "ns1" and
                    // service "svc" becomes "/ns1/svc/$1".
                    replacement = replacement.replaceAll("\\$\\{namespace}", namespace);
                }
                if (StringUtils.isNotEmpty(serviceName) && StringUtils.contains(replacement, "${service}")) {
                    replacement = replacement.replaceAll("\\$\\{service}", serviceName);
                }
                //这里尝试匹配path-rewrite 配置中的 regex 是否匹配请求的path，如果匹配才替换
                if (!StringUtils.isBlank(regex) && !StringUtils.isBlank(replacement) && path.matches(regex)) {
                    newPath = path.replaceAll(regex, replacement);
                    if (logger.isDebugEnabled()) {
                        logger.debug("[PathRewriteUtil] rewrite path [{}] to [{}], rule: [{}] -> [{}]",
                                path,
                                newPath,
                                regex,
                                replacement);
                    }
                    // The first matching rule wins and later rules are not consulted.
                    break;
                }
            }
        }
        return newPath;
    }
}
