/*
 * Wraps Ribbon's ZoneAwareLoadBalancer so that a list of TsfZoneAwareLoadBalancer hooks can narrow
 * the server list and observe each selection. getAllServers records the downstream service name,
 * generates a per-request route random number, then passes the parent's server list through every
 * hook's filterAllServer in list order. chooseServer calls each hook's beforeChooseServer, lets
 * the parent pick a server, then calls afterChooseServer and copies the chosen server's namespace,
 * group and application ids into the thread's TsfCoreContext. When TsfUnitCoreUtil reports a
 * transfer to another namespace, the hooks are bypassed in both paths and only the downstream tags
 * are still recorded.
 */
package com.tencent.tsf.discovery.ribbon;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ServerListFilter;
import com.netflix.loadbalancer.ServerListUpdater;
import com.netflix.loadbalancer.ZoneAwareLoadBalancer;
import com.tencent.tsf.discovery.ConsulServer;
import com.tencent.tsf.femas.adaptor.tsf.util.RequestRouteDestRandomValueUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;
import org.springframework.util.CollectionUtils;

/**
 * 基于ZoneAwareLoadBalancer的负载均衡器：
 *
 * -> TsfRibbonLoadbalancer.getAllServers
 *  拿到列表后依次经过各个TsfZoneAwareLoadBalancer过滤，然后返回
 * -> TsfRibbonLoadbalancer.chooseServer
 *  选择前后通知各个TsfZoneAwareLoadBalancer，选中后直接取metadata，记录下游的tag
 *
 */
public class TsfRibbonLoadbalancer<T extends Server> extends ZoneAwareLoadBalancer<T> {

    private static Logger logger = LoggerFactory.getLogger(TsfRibbonLoadbalancer.class);

    /**
     * Hooks applied in this list's order; each filter result feeds the next one.
     */
    private List<TsfZoneAwareLoadBalancer> loadBalancerList;

    /**
     * Derived once in the constructor from getName() and published as the downstream service name
     * on each getAllServers call.
     */
    private String realServiceName;

    public TsfRibbonLoadbalancer(IClientConfig clientConfig, IRule rule, IPing ping,
                                 ServerList<T> serverList, ServerListFilter<T> filter,
                                 ServerListUpdater serverListUpdater,
                                 final List<TsfZoneAwareLoadBalancer> loadBalancerList) {
        super(clientConfig, rule, ping, serverList, filter, serverListUpdater);
        this.loadBalancerList = loadBalancerList;
        // Uses the second '/'-separated segment when one exists: "ns/svc" gives "svc", "ns/svc/x"
        // also gives "svc", and a plain "svc" is kept whole.
        String serviceName = getName();
        String[] uriArr = serviceName.split("/");
        if (uriArr.length < 2) {
            realServiceName = uriArr[0];
        } else {
            realServiceName = uriArr[1];
        }
    }

    /**
     * 监听类似请求路由，遍历目标地址列表
     */
    @Override
    public Server chooseServer(Object key) {
        // In the cross-namespace case no hook sees the selection.
        if (TsfUnitCoreUtil.isTransToOtherNamespace()) {
            Server server = super.chooseServer(key);
            setDownstreamTags(server);
            return server;
        } else {
            // Hooks run before and after the parent's choice, and afterChooseServer receives
            // whatever the parent returned, which may be null.
            loadBalancerList.forEach((tsfZoneAwareLoadBalancer) -> tsfZoneAwareLoadBalancer.beforeChooseServer(key));
            Server server = super.chooseServer(key);
            loadBalancerList.forEach((tsfZoneAwareLoadBalancer) -> tsfZoneAwareLoadBalancer.afterChooseServer(server, key));
            setDownstreamTags(server);
            return server;
        }
    }

    /**
     * 在获取到服务器tag后，保存下来
     */
    private void setDownstreamTags(Server server) {
        // The context's downstream fields are overwritten here, so they describe only the latest
        // selection.
        TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
        // A null server or any non-Consul server clears all three ids, so ids from an earlier
        // selection are not left behind.
        if (!(server instanceof ConsulServer)) {
            tsfCoreContext.setDownstreamNamespaceId(null);
            tsfCoreContext.setDownstreamGroupId(null);
            tsfCoreContext.setDownstreamApplicationId(null);
            return;
        }
        // A metadata key that is absent leaves the matching field unchanged; any failure while
        // reading metadata is only logged at debug level.
        try {
            ConsulServer consulServer = (ConsulServer) server;
            if (consulServer.getMetadata().containsKey("TSF_NAMESPACE_ID")) {
                tsfCoreContext.setDownstreamNamespaceId(consulServer.getMetadata().get("TSF_NAMESPACE_ID"));
            }
            if (consulServer.getMetadata().containsKey("TSF_GROUP_ID")) {
                tsfCoreContext.setDownstreamGroupId(consulServer.getMetadata().get("TSF_GROUP_ID"));
            }
            if (consulServer.getMetadata().containsKey("TSF_APPLICATION_ID")) {
                tsfCoreContext.setDownstreamApplicationId(consulServer.getMetadata().get("TSF_APPLICATION_ID"));
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Tsf Ribbon chooseServer setTags error: ", e);
            }
        }
    }

    /**
     * 监听获取目标列表，用于过滤目标地址列表
     */
    @Override
    public List<Server> getAllServers() {
        // The downstream service name is published only when it is non-empty and the call stays
        // within the namespace.
        if (StringUtils.isNotEmpty(realServiceName) && !TsfUnitCoreUtil.isTransToOtherNamespace()) {
            TsfContextCore.putDownstreamServiceName(realServiceName);
        }
        // 产生随机数
        RequestRouteDestRandomValueUtil.generateRouteRandomNum();
        // Held in a one-element array because the lambda below cannot reassign a local variable.
        List<Server>[] servers = new List[]{super.getAllServers()};
        // Cross-namespace calls return the unfiltered list, though the random number above is
        // still generated.
        if (TsfUnitCoreUtil.isTransToOtherNamespace()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Tsf Ribbon getAllServers isTransToOtherNamespace, no need to perform balancer filterAllServer");
            }
            return servers[0];
        }
        // Filtering is skipped when there are no hooks or the parent returned no servers.
        if (!CollectionUtils.isEmpty(loadBalancerList) &&
                !CollectionUtils.isEmpty(servers[0])) {
            // 依次用每个负载均衡器过滤上一步的结果
            loadBalancerList.forEach((tsfZoneAwareLoadBalancer) -> {
                // Each hook receives the previous hook's output, so a hook that empties the list
                // leaves nothing for later ones.
                servers[0] = tsfZoneAwareLoadBalancer.filterAllServer(servers[0]);
            });
        }
        return servers[0];
    }
}
