/*
 * Static helpers for routing rules. The helpers pick the first rule whose tag condition matches
 * the current request, checking the service's own rule group and falling back to the
 * namespace-wide "__TSF_ALL_SERVICES__" group. They draw one weighted destination per priority
 * level, collect each destination's tag list, and test an instance's metadata against those lists
 * in priority order. The types fit into each other: findRouteDest returns the list that
 * findTsfRouteMetadataFilter takes, and that method returns the nested tag lists that
 * checkTsfRouteFilterPredicate takes. Apart from the logger, no state lives here. The predicate
 * does write into the caller's metadata map, and it may store a destination rewrite through
 * RequestRouteDestRewriteUtil.
 */
package com.tencent.tsf.femas.adaptor.tsf.governance.router;

import com.tencent.tsf.femas.adaptor.tsf.governance.router.affinity.RouteAffinity;
import com.tencent.tsf.femas.adaptor.tsf.governance.router.affinity.TsfRouteAffinityManager;
import com.tencent.tsf.femas.adaptor.tsf.governance.router.rewrite.RequestRouteDestRewriteUtil;
import com.tencent.tsf.femas.adaptor.tsf.governance.router.rewrite.RouteDestRewrite;
import com.tencent.tsf.femas.adaptor.tsf.util.RequestRouteDestRandomValueUtil;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.tag.Tag;
import com.tencent.tsf.femas.common.tag.TagRule;
import com.tencent.tsf.femas.common.tag.engine.TagEngine;
import com.tencent.tsf.femas.common.util.CollectionUtil;
import com.tencent.tsf.femas.common.util.StringUtils;
import com.tencent.tsf.femas.governance.route.RouterRuleManager;
import com.tencent.tsf.femas.governance.route.entity.RouteDest;
import com.tencent.tsf.femas.governance.route.entity.RouteRule;
import com.tencent.tsf.femas.governance.route.entity.RouteRuleGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * tsf路由管理工具
 */
public class TsfRouteInterceptUtil {

    private static final Logger logger = LoggerFactory.getLogger(TsfRouteInterceptUtil.class);

    /**
     * 查找 region affinity 的状态
     * true：打开，返回本地 namespace 区域下的实例
     * false：关闭，返回所有的可用实例。
     *
     * @param namespaceId
     * @return
     */
    public static Boolean findRouteRegionZoneAffinityStatus(String namespaceId) {
        // A null namespace skips the lookup and counts as affinity on.
        if (namespaceId == null) {
            return true;
        }
        RouteAffinity affinity = null;

        if (affinity == null) {
            // The affinity comes from TsfRouteAffinityManager; when that returns nothing, the
            // method falls through to the default of true below.
            affinity = TsfRouteAffinityManager.getAffinity(namespaceId);
        }
        if (affinity != null) {
            return affinity.getAffinity();
        }
        return true;
    }

    /**
     * 查找 tsf 路由的标签管理配置
     *
     * @param routeDestList
     * @return
     */
    public static List<List<Tag>> findTsfRouteMetadataFilter(List<RouteDest> routeDestList) {
        // Null destinations and destinations whose tag rule is null or has no tags are skipped.
        // The result's indexes can therefore be lower than the input's: with inputs [A, tagless,
        // B], B sits at index 1, and index 1 is the priority checkTsfRouteFilterPredicate later
        // reports. A null list throws NullPointerException.
        List<List<Tag>> result = new ArrayList<>();
        // 提取所有的标签的元数据
        for (RouteDest routeDest : routeDestList) {
            if (routeDest != null) {
                TagRule tagRule = routeDest.getDestItemList();
                if (tagRule == null || !CollectionUtil.isNotEmpty(tagRule.getTags())) {
                    continue;
                }
                result.add(tagRule.getTags());
            }
        }

        return result;
    }

    /**
     * 处理 tsf 路由规则，找到当前路由规则
     *
     * @param service
     * @return
     */
    public static RouteRule handleRequestTsfRouteRule(Service service) {
        // The result is null when neither group has rules or when no rule hits. When the service's
        // own group has rules but none of them hits, the namespace-wide group is not tried.
        if (hasRouteRuleGroup(service)) {
            RouteRuleGroup routeRuleGroup = RouterRuleManager.getRouteRuleGroup(service);
            if (Objects.nonNull(routeRuleGroup) && !CollectionUtil.isEmpty(routeRuleGroup.getRuleList())) {
                for (RouteRule routeRule : routeRuleGroup.getRuleList()) {
                    if (checkRouteRuleHit(routeRule)) {
                        return routeRule;
                    }
                }
            } else {
                // Reached only when the service has no group of its own or its group holds no
                // rules. hasRouteRuleGroup
                // therefore passed on the namespace-wide group, which is non-null here unless the
                // rules changed between the lookups.
                Service globalService = new Service(service.getNamespace(), "__TSF_ALL_SERVICES__");
                routeRuleGroup = RouterRuleManager.getRouteRuleGroup(globalService);
                // Rules are tried in list order and the first hit wins.
                for (RouteRule routeRule : routeRuleGroup.getRuleList()) {
                    if (checkRouteRuleHit(routeRule)) {
                        return routeRule;
                    }
                }
            }
        }
        return null;
    }

    /**
     * service 下是否有 tsf 路由规则
     *
     * @param service
     * @return
     */
    public static boolean hasRouteRuleGroup(Service service) {
        // The service's own group counts only if its rule list is non-empty; otherwise the
        // namespace-wide group is checked the same way.
        RouteRuleGroup routeRuleGroup = RouterRuleManager.getRouteRuleGroup(service);

        if (routeRuleGroup != null && !CollectionUtil.isEmpty(routeRuleGroup.getRuleList())) {
            return true;
        }

        Service globalService = new Service(service.getNamespace(), "__TSF_ALL_SERVICES__");
        RouteRuleGroup globalRouteRuleGroup = RouterRuleManager.getRouteRuleGroup(globalService);

        if (globalRouteRuleGroup != null && !CollectionUtil.isEmpty(globalRouteRuleGroup.getRuleList())) {
            return true;
        }
        return false;
    }

    /**
     * 获取 service 下的 tsf 路由规则
     *
     * @param service
     * @return
     */
    public static RouteRuleGroup getRouteRuleGroup(Service service) {
        // This follows the same fallback as hasRouteRuleGroup, but returns the group itself rather
        // than a flag, and an empty rule list counts as absent.
        RouteRuleGroup routeRuleGroup = RouterRuleManager.getRouteRuleGroup(service);

        if (routeRuleGroup != null && !CollectionUtil.isEmpty(routeRuleGroup.getRuleList())) {
            return routeRuleGroup;
        }

        Service globalService = new Service(service.getNamespace(), "__TSF_ALL_SERVICES__");
        RouteRuleGroup globalRouteRuleGroup = RouterRuleManager.getRouteRuleGroup(globalService);

        if (globalRouteRuleGroup != null && !CollectionUtil.isEmpty(globalRouteRuleGroup.getRuleList())) {
            return globalRouteRuleGroup;
        }
        return null;
    }

    /**
     * 路由规则是否命中
     *
     * @param routeRule
     * @return
     */
    public static Boolean checkRouteRuleHit(RouteRule routeRule) {
        // The tag rule is evaluated against the tags of the current request context. A rule
        // without a tag rule matches every request, so any rules after it in a list are never
        // reached.
        if (routeRule.getTagRule() != null) {
            //TODO 动态规则引擎需要使用是哪个请求端的上下文中的元数据
            return TagEngine.checkRuleHitByCurrentTags(routeRule.getTagRule());
        }
        return true;
    }

    /**
     * 查找 tsf 路由目标地址列表
     *
     * @param priorityRouteDestList
     * @return
     */
    public static List<RouteDest> findRouteDest(List<List<RouteDest>> priorityRouteDestList) {
        // At most one destination is added per priority level, in level order. A level that is
        // empty or gets no pick adds nothing, so later picks move down an index.
        List<RouteDest> result = new ArrayList<>();
        // 找到目标路由, 兼容多个路由目标都符合
        if (CollectionUtils.isNotEmpty(priorityRouteDestList)) {
            for (List<RouteDest> routeDestList : priorityRouteDestList) {
                if (CollectionUtils.isNotEmpty(routeDestList)) {
                    int sum = 0;
                    // Entries are visited in HashMap iteration order, not list order, so the share
                    // of the draw each destination covers follows hash order. Equal destinations
                    // share one entry that holds the last weight.
                    Map<RouteDest, Integer> weightMap = new HashMap<>();

                    for (RouteDest routeDest : routeDestList) {
                        weightMap.put(routeDest, routeDest.getDestWeight());
                        sum += routeDest.getDestWeight();
                    }

                    // If the draw is not below the sum of a level's weights, no entry passes and
                    // that level adds no destination; for example, weights 30 and 70 with a draw
                    // of 100.
                    int random = RequestRouteDestRandomValueUtil.getRouterRandomNum();
                    int current = 0;

                    for (Map.Entry<RouteDest, Integer> entry : weightMap.entrySet()) {
                        current += entry.getValue();

                        // The first entry whose running total passes the draw is chosen. With
                        // weights 30 then 70, a draw of 10 picks the first and a draw of 40 the second.
                        if (random < current) {
                            result.add(entry.getKey());
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * tsf路由标签管理
     * 检查 consul 服务标签是否与 tag 管理规则匹配
     *
     * @param tsfRouteMetadataFilterList
     * @param consulServerMetadata
     * @return
     */
    public static Boolean checkTsfRouteFilterPredicate(List<List<Tag>> tsfRouteMetadataFilterList, Map<String, String> consulServerMetadata) {
        // The metadata is copied into a new map for logging only.
        if (logger.isDebugEnabled()) {
            logger.debug("tsf route, check tsf route filter predicate, tsfRouteMetadataFilterList: {}, consulServerMetadata: {}",
                    tsfRouteMetadataFilterList, consulServerMetadata == null ? null : new HashMap<>(consulServerMetadata));
        }

        // 是否直接过滤
        if (CollectionUtils.isNotEmpty(tsfRouteMetadataFilterList)) {

            // 当前服务实例没有元数据时，视为不匹配
            if (consulServerMetadata == null) {
                // An empty or null filter list skips to the final return true, so no filtering
                // happens. A non-empty list with null metadata rejects the instance.
                return false;
            }

            // Levels are tried from index 0 upward, and the first level that ends with matched
            // still true decides the result.
            for (int i = 0; i < tsfRouteMetadataFilterList.size(); i++) {
                boolean matched = true;
                // 从高优先级向低优先级自上而下匹配，一旦匹配上就只能返回这一级别的实例
                for (Tag tsfRouteMetadataFilter : tsfRouteMetadataFilterList.get(i)) {
                    String filterField = tsfRouteMetadataFilter.getTagField();
                    String filterCond = tsfRouteMetadataFilter.getTagOperator();

                    // TSF_ROUTE_RULE_DEST_REWRITE 的过滤条件: 这里涉及到 route rule 目标的服务名称的重写
                    if (!StringUtils.equals("TSF_ROUTE_RULE_DEST_REWRITE", filterField)) {
                        // The tag value is split on commas, so "a,b" gives [a, b]; a null tag
                        // value throws here.
                        List<String> filterValueList = Arrays.asList(tsfRouteMetadataFilter.getTagValue().split(","));
                        // A field missing from the metadata reads as null. Split never yields
                        // null, so without "*" an EQUAL check on a missing field fails, while a
                        // NOT_IN check passes.
                        String consulServerMetadataValue = consulServerMetadata.get(filterField);

                        logger.debug("[checkTsfRouteFilterPredicate] filterField:{}, filterCond:{}, filterValueList:{}, " +
                                        "consulServerMetadataValue:{}",
                                new Object[]{filterField, filterCond, filterValueList, consulServerMetadataValue});
                        // 常规的 基本的 equal和not in 的匹配
                        if (StringUtils.equals(filterCond, "EQUAL")) {
                            // 所有路由标签都支持配置为*进行通配匹配
                            if (!filterValueList.contains("*") && !filterValueList.contains(consulServerMetadataValue)) {
                                matched = false;
                                // A single failed EQUAL or NOT_IN tag rejects the instance for the
                                // whole call, and lower-priority levels are not tried.
                                return matched;
                            }
                        } else if (StringUtils.equals(filterCond, "NOT_IN")) {
                            if (filterValueList.contains(consulServerMetadataValue)) {
                                matched = false;
                                return matched;
                            }
                        }
                    } else {
                        // 重写目标服务名称
                        Object routeDestRewriteObj = tsfRouteMetadataFilter.getMetadata().get("TSF_ROUTE_RULE_DEST_REWRITE");
                        // A missing or wrong-typed rewrite object ends only this level with
                        // matched false, so the loop moves on to the next level.
                        if (routeDestRewriteObj == null) {
                            logger.warn("[checkTsfRouteFilterPredicate] route dest rewrite is null.");
                            matched = false;
                            break;
                        }

                        if (!(routeDestRewriteObj instanceof RouteDestRewrite)) {
                            logger.warn("[checkTsfRouteFilterPredicate] route dest rewrite is abnormal.");
                            matched = false;
                            break;
                        }

                        // 保存目标服务名称
                        // 目标服务名称重写对象已经存在, 则不重新赋值
                        if (Objects.nonNull(RequestRouteDestRewriteUtil.getRouteDestRewrite())) {
                            logger.debug("[checkTsfRouteFilterPredicate] route dest rewrite is already set.");
                            continue;
                        }
                        RouteDestRewrite routeDestRewrite = (RouteDestRewrite) routeDestRewriteObj;
                        // The level index is recorded on the rewrite before it is stored.
                        routeDestRewrite.setPriority(i);
                        RequestRouteDestRewriteUtil.setRouteDestRewrite(routeDestRewrite);
                        if (logger.isDebugEnabled()) {
                            logger.debug("[checkTsfRouteFilterPredicate] route dest rewrite [{}] is already set with priority {}.", routeDestRewrite, i);
                        }
                    }
                }
                if (matched) {
                    // 当前tag匹配则丢弃其他低优先级的tag
                    consulServerMetadata.put("TSF_ROUTE_RULE_PRIORITY", Integer.toString(i));
                    return true;
                }
            }
        }
        // This line is also reached when every level ended through a rewrite break, and in that
        // case the instance is accepted as well.
        return true;
    }

}
