package com.tencent.tsf.femas.adaptor.tsf.governance.router;

import com.tencent.tsf.femas.adaptor.tsf.governance.router.rewrite.RequestRouteDestRewriteUtil;
import com.tencent.tsf.femas.adaptor.tsf.util.RequestRouteDestRandomValueUtil;
import com.tencent.tsf.femas.common.annotation.AdaptorComponent;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;
import com.tencent.tsf.femas.common.tag.Tag;
import com.tencent.tsf.femas.governance.route.Router;
import com.tencent.tsf.femas.governance.route.entity.RouteRule;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * TSF routing of a call: the first route rule whose tags the call meets sends it to one of the
 * rule's destinations, picked by weight (the instances whose metadata meet the destination's
 * tags); then, with namespace affinity, the call keeps to instances of this service's namespace
 * when there are any. The TsfRouteManager switches turn either off.
 */
@AdaptorComponent
public class TsfRouter implements Router {

    public static final String NAMESPACE_ID_KEY = "TSF_NAMESPACE_ID";

    @Override
    public List<ServiceInstance> route(Service service, List<ServiceInstance> instances) {
        RequestRouteDestRandomValueUtil.generateRouteRandomNum();
        RequestRouteDestRewriteUtil.setRouteDestRewrite(null);
        List<ServiceInstance> result = instances;
        if (TsfRouteManager.isEnabled()) {
            RouteRule routeRule = TsfRouteInterceptUtil.handleRequestTsfRouteRule(service);
            if (routeRule != null) {
                List<List<Tag>> filter = TsfRouteInterceptUtil.findTsfRouteMetadataFilter(
                        TsfRouteInterceptUtil.findRouteDest(Collections.singletonList(routeRule.getDestList())));
                result = result.stream()
                        .filter(instance -> TsfRouteInterceptUtil.checkTsfRouteFilterPredicate(filter, new HashMap<>(instance.getAllMetadata())))
                        .collect(Collectors.toList());
            }
        }
        String namespaceId = Context.getSystemTag("namespace.id");
        if (TsfRouteManager.isNamespaceAffinityEnabled() && namespaceId != null
                && TsfRouteInterceptUtil.findRouteRegionZoneAffinityStatus(namespaceId)) {
            List<ServiceInstance> local = result.stream()
                    .filter(instance -> namespaceId.equals(instance.getMetadata(NAMESPACE_ID_KEY)))
                    .collect(Collectors.toList());
            if (!local.isEmpty()) {
                result = local;
            }
        }
        return result;
    }
}
