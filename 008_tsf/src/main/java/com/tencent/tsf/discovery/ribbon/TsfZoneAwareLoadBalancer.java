package com.tencent.tsf.discovery.ribbon;

import com.netflix.loadbalancer.Server;

import java.util.List;

/**
 * One link of TsfRibbonLoadbalancer's chain (subclasses carry their @Order, see
 * TsfZoneAwareLoadBalancerOrder): told before and after a server is chosen, and given the server
 * list to narrow. Each hook does nothing unless a subclass overrides it.
 */
public abstract class TsfZoneAwareLoadBalancer {

    public void beforeChooseServer(Object key) {
    }

    public void afterChooseServer(Server server, Object key) {
    }

    protected List<Server> filterAllServer(List<Server> servers) {
        return servers;
    }
}
