/*
 * Narrows a Ribbon server list so that newly started instances get a growing share of traffic.
 * Consul servers are split into those still inside their group's warmup window and the rest.
 * Settings come from `WarmupSettingManager`, which the loader fills, keyed by namespace and group.
 * If no instance is warming, or warming instances are too large a share with protection on, the
 * full list is returned unchanged. Otherwise a single server is drawn at random, weighted by how
 * far each is through its window.
 */
package com.tencent.tsf.warmup.loadbalance;

import com.netflix.loadbalancer.Server;
import com.tencent.tsf.discovery.ConsulServer;
import com.tencent.tsf.discovery.consts.TsfZoneAwareLoadBalancerOrder;
import com.tencent.tsf.discovery.ribbon.TsfZoneAwareLoadBalancer;
import com.tencent.tsf.warmup.WarmupSetting;
import com.tencent.tsf.warmup.consts.WarmupCons;
import com.tencent.tsf.warmup.service.WarmupSettingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.tsf.core.TsfContext;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Order(TsfZoneAwareLoadBalancerOrder.WARMUP)
public class TsfWarmupLoadBalancer extends TsfZoneAwareLoadBalancer {

    private static final Logger logger = LoggerFactory.getLogger(TsfWarmupLoadBalancer.class);

    @Override
    protected List<Server> filterAllServer(List<Server> servers) {
        if (CollectionUtils.isEmpty(servers)) {
            return servers;
        }
        // One timestamp is used for both sorting and weighting, so a server judged as warming is
        // also weighted at that same moment.
        long currentTime = System.currentTimeMillis();
        int allServerSize = servers.size();

        List<Server>[] preparationServerList = preparationServerList(servers, currentTime);
        List<Server> normalServerList = preparationServerList[0];
        List<Server> warmupServerList = preparationServerList[1];
        // 1、如果没有在预热中的实例则直接返回
        if (CollectionUtils.isEmpty(warmupServerList)) {
            if (logger.isDebugEnabled()) {
                logger.debug("warmup list is null, return all servers：{} ", servers);
            }
            return servers;
        }
        // 2. reached熔断，返回 servers
        if (reachedProtectionThreshold(allServerSize, warmupServerList.size(), warmupServerList.get(0))) {
            return servers;
        }
        // 3. 权重计算
        return Collections.singletonList(doSelect(allServerSize, servers, currentTime));
    }

    /**
     * `length` is the full list size passed by the caller, so every server is weighted, including
     * those that finished warmup (they get 100).
     */
    private Server doSelect(int length, List<Server> allServers, long currentTime) {
        if (CollectionUtils.isEmpty(allServers)) {
            return null;
        }
        // 只有一个实例则直接返回，肯定不会重复
        if (allServers.size() == 1) {
            return allServers.get(0);
        }
        boolean sameWeight = true;
        int[] weights = new int[length];
        int totalWeight = 0;
        for (int i = 0; i < length; i++) {
            int weight = getWeight(allServers.get(i), currentTime);
            totalWeight += weight;
            weights[i] = totalWeight;
            // The running total equals weight × count only while every weight so far is equal:
            // 100,100 gives 200 == 100×2, but 100,25 gives 125 != 25×2.
            if (sameWeight && totalWeight != weight * (i + 1)) {
                sameWeight = false;
            }
        }
        if (totalWeight > 0 && !sameWeight) {
            // With weights 100,25,100 the cumulative array is 100,125,225; an offset of 110 is
            // first below 125, so index 1 is picked.
            int offset = ThreadLocalRandom.current().nextInt(totalWeight);
            // weights 保存的是累计权重
            for (int i = 0; i < length; i++) {
                if (offset < weights[i]) {
                    return allServers.get(i);
                }
            }
        }
        // This is reached when all weights are equal or all are zero (every server at uptime 0),
        // and it falls back to a uniform pick.
        return allServers.get(ThreadLocalRandom.current().nextInt(length));
    }


    /**
     * Returns 100 (full weight) unless the server is a Consul server with an enabled setting, a
     * start time that parses, and a nonzero window.
     */
    private int getWeight(Server server, long currentTime) {
        if (server instanceof ConsulServer) {
            ConsulServer cs = (ConsulServer) server;
            Map<String, String> metadata = cs.getMetadata();
            WarmupSetting warmupSetting = getSetting(cs);
            if (warmupSetting == null) {
                // 没有开启预热
                return 100;
            }
            // 没有开启预热
            if (!warmupSetting.isEnabled()) {
                return 100;
            }
            // 实例启动时间
            String beginTime = metadata.get(WarmupCons.TSF_START_TIME);
            if (StringUtils.isEmpty(beginTime)) {
                return 100;
            }
            // 预热时间为 0 时不做预热
            int windows = warmupSetting.getWarmupTime();
            if (windows == 0) {
                return 100;
            }
            try {
                // Uptime is truncated to whole seconds; 59999 ms counts as 59 s.
                long uptime = TimeUnit.MILLISECONDS.toSeconds(currentTime - Long.parseLong(beginTime));
                return (int) getWeight(uptime, windows, warmupSetting.getCurvature());
            } catch (NumberFormatException e) {
                logger.warn("uptime to long error. skip warmup for this instance: {}", server.getHostPort());
                return 100;
            }
        } else {
            return 100;
        }
    }

    /**
     * With protection on, 3 warming out of 5 gives 60 > 50, so the caller keeps all servers. 2 out
     * of 5 gives 40 and weighting goes ahead.
     */
    private boolean reachedProtectionThreshold(double allServerSize, double warmupServerSize, Server warmupServer) {
        if (warmupServer instanceof ConsulServer) {
            ConsulServer cs = (ConsulServer) warmupServer;
            WarmupSetting setting = getSetting(cs);
            boolean enabledProtection = setting.isEnabledProtection();
            try {
                if (!enabledProtection) {
                    // 没配置，开关关闭不进行摘除实例
                    return false;
                }
            } catch (NumberFormatException e) {
                logger.warn("protectionThreshold format number error, reached Protection Threshold is false");
                return false;
            }
            double pt = WarmupCons.DEFAULT_PROTECTION_THRESHOLD_KEY;
            return warmupServerSize / allServerSize * 100 > pt;
        }
        return false;
    }

    /**
     * Returns the servers that are not warming at index 0 and the warming ones at index 1. Servers
     * that are not `ConsulServer` are put in neither list.
     */
    private List<Server>[] preparationServerList(List<Server> servers, long currentTime) {
        List<Server> warmupList = new ArrayList<>(servers.size());
        List<Server> normalList = new ArrayList<>(servers.size());
        for (Server server : servers) {
            if (server instanceof ConsulServer) {
                ConsulServer cs = (ConsulServer) server;
                Map<String, String> metadata = cs.getMetadata();
                // 没有开启预热
                WarmupSetting setting = getSetting(cs);
                if (setting == null || !setting.isEnabled()) {
                    normalList.add(server);
                    continue;
                }
                String startTime = metadata.get(WarmupCons.TSF_START_TIME);
                // 实例启动时间
                if (StringUtils.isEmpty(startTime)) {
                    normalList.add(server);
                    continue;
                }
                // A start time that does not parse as a long skips warmup for this instance.
                long beginTime;
                try {
                    beginTime = Long.parseLong(startTime);
                } catch (NumberFormatException e) {
                    logger.warn("uptime to long error. skip warmup for this instance: {}", server.getHostPort());
                    normalList.add(server);
                    continue;
                }
                boolean complete = isComplete(setting.getWarmupTime(), beginTime, currentTime);
                if (!complete) {
                    warmupList.add(server);
                    continue;
                }
                normalList.add(server);
            }
        }
        return new List[]{normalList, warmupList};
    }

    private boolean isComplete(int warmupTime, long beginTime, long currentTime) {
        // `abs` makes a start time in the future count as elapsed time, and completion needs
        // uptime strictly greater than the window. With a 60 s window, 60 s is still warming and
        // 61 s is done.
        long uptime = Math.abs(TimeUnit.MILLISECONDS.toSeconds(currentTime - beginTime));
        return uptime > warmupTime;
    }

    /**
     * Gets warmup weight.
     *
     * @param uptime        the uptime
     * @param warmupWindows the warmup windows
     * @param curvature     the curvature
     * @return the weight
     */
    public double getWeight(long uptime, double warmupWindows, int curvature) {
        // With uptime 30 s, window 60 and curvature 2: 0.5² × 100 = 25. Curvature 1 gives 50, and
        // an uptime past the window goes over 100 and is capped.
        double ww = uptime / warmupWindows;
        double res = Math.ceil(Math.abs(Math.pow(ww, curvature) * 100));
        // Capped at 100, the weight of an instance that is not warming up.
        return res > 100 ? 100 : res;
    }
    /**
     * Gets setting.
     *
     * @param server the server
     * @return the setting
     */
    public WarmupSetting getSetting(ConsulServer server) {
        // The group comes from the target instance's metadata, but the namespace is the caller's
        // own. The manager falls back to the recorded global namespace when the local key is
        // missing.
        Map<String, String> metadata = server.getMetadata();
        String groupId = metadata.get("TSF_GROUP_ID");
        String nsId = TsfContext.getNamespaceId();
        return WarmupSettingManager.getWarmupSetting(nsId, groupId);
    }
}
