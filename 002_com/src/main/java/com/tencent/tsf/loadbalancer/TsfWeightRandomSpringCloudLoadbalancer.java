/*
 * Picks one instance per request by random choice weighted for warm-up, so newly started instances
 * get a growing share of traffic. choose takes the first list from the supplier, and doSelect
 * splits that list into warming and settled instances using per-group warm-up settings and
 * start-time metadata. Selection is uniform when nothing is warming, or when protection is on and
 * warming instances make up more than half the list. Otherwise each instance gets a weight from
 * its uptime along a curve, and a draw over the cumulative weights picks one.
 */
package com.tencent.tsf.loadbalancer;

import com.tencent.tsf.femas.common.util.StringUtils;
import com.tencent.tsf.warmup.WarmupSetting;
import com.tencent.tsf.warmup.service.WarmupSettingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.core.NoopServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ReactorServiceInstanceLoadBalancer;
import org.springframework.cloud.loadbalancer.core.SelectedInstanceCallback;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;

import reactor.core.publisher.Mono;

public class TsfWeightRandomSpringCloudLoadbalancer implements ReactorServiceInstanceLoadBalancer {
    private static final Logger logger = LoggerFactory.getLogger(TsfWeightRandomSpringCloudLoadbalancer.class);
    /**
     * A percentage: protection applies only when warming instances make up strictly more than this
     * share of all instances.
     */
    public static final double DEFAULT_PROTECTION_THRESHOLD_KEY = 50.0;
    /**
     * getUpTime reads this value as seconds since the epoch and multiplies it by 1000; it takes
     * priority over the start time.
     */
    public static final String TSF_CREATION_TIME_KEY = "TSF_CREATION_TIME";
    /**
     * getUpTime reads this value as milliseconds and uses it only when no creation time is
     * present.
     */
    public static final String TSF_START_TIME_KEY = "TSF_START_TIME";
    private final String serviceId;
    private ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider;

    public TsfWeightRandomSpringCloudLoadbalancer(String serviceId,
                                                  ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider) {
        this.serviceId = serviceId;
        this.serviceInstanceListSupplierProvider = serviceInstanceListSupplierProvider;
    }

    @Override
    public Mono<Response<ServiceInstance>> choose(Request request) {
        ServiceInstanceListSupplier supplier =
                this.serviceInstanceListSupplierProvider.getIfAvailable(NoopServiceInstanceListSupplier::new);
        // Only the first list the supplier emits is used; an empty Flux gives an empty Mono.
        return supplier.get(request).next()
                .map(serviceInstances -> processInstanceResponse(supplier, serviceInstances));
    }

    private Response<ServiceInstance> processInstanceResponse(ServiceInstanceListSupplier supplier,
                                                              List<ServiceInstance> serviceInstances) {
        Response<ServiceInstance> serviceInstanceResponse = getInstanceResponse(serviceInstances);
        // The supplier is told of the choice only when it implements the callback and a server was
        // actually chosen.
        if (supplier instanceof SelectedInstanceCallback && serviceInstanceResponse.hasServer()) {
            ((SelectedInstanceCallback) supplier).selectedServiceInstance(serviceInstanceResponse.getServer());
        }
        return serviceInstanceResponse;
    }

    private Response<ServiceInstance> getInstanceResponse(
            List<ServiceInstance> instances) {
        if (instances.isEmpty()) {
            if (logger.isWarnEnabled()) {
                logger.warn("No servers available for service: " + this.serviceId);
            }
            return new EmptyResponse();
        }
        // A single instance is returned without any weighting, so no settings or metadata are
        // read.
        if (instances.size() == 1) {
            return new DefaultResponse(instances.get(0));
        }
        //处理真正的权重算法
        ServiceInstance instance = doSelect(instances);
        return new DefaultResponse(instance);
    }

    public ServiceInstance doSelect(List<ServiceInstance> serviceInstances) {
        long currentTime = System.currentTimeMillis();
        int allServerSize = serviceInstances.size();
        // Index 0 holds settled instances and index 1 holds warming instances.
        List<ServiceInstance>[] preparationServerList = preparationServerList(serviceInstances, currentTime);
        List<ServiceInstance> warmupServerList = preparationServerList[1];
        if (CollectionUtils.isEmpty(warmupServerList)) {
            if (logger.isDebugEnabled()) {
                logger.debug("[doSelect] service:{}, warmup list is null, return all servers：{} ",
                        getService(serviceInstances), serviceInstances);
            }
            return serviceInstances.get(ThreadLocalRandom.current().nextInt(allServerSize));
        }
        // The protection setting is read from the first warming instance only. For example, with
        // 10 instances, 6 warming gives 60 > 50 and a uniform pick, while 5 warming gives 50,
        // which is not above the threshold.
        if (reachedProtectionThreshold(allServerSize, warmupServerList.size(), warmupServerList.get(0))) {
            if (logger.isDebugEnabled()) {
                logger.debug("[doSelect] service:{}, warmup size reach threshold, return all servers：{} ",
                        getService(serviceInstances), serviceInstances);
            }
            return serviceInstances.get(ThreadLocalRandom.current().nextInt(allServerSize));
        }
        // The weighted pick runs over all instances; settled instances get a full weight of 100.
        return doSelect(allServerSize, serviceInstances, currentTime);
    }

    @SuppressWarnings("AlibabaUndefineMagicConstant")
    public ServiceInstance doSelect(int length, List<ServiceInstance> allServers, long currentTime) {
        if (CollectionUtils.isEmpty(allServers)) {
            return null;
        }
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
            // The cumulative total equals weight*(i+1) only while every weight so far matches. For
            // [100, 50], i=1 gives 150 against 100, so the weights differ.
            if (sameWeight && totalWeight != weight * (i + 1)) {
                sameWeight = false;
            }
        }

        if (totalWeight > 0 && !sameWeight) {
            int offset = ThreadLocalRandom.current().nextInt(totalWeight);
            for (int i = 0; i < length; i++) {
                if (offset < weights[i]) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("[doSelect] service:{}, offset:{}, i:{}, weights:{}, allServers: {},",
                                getService(allServers), offset, i, weights, allServers);
                    }
                    return allServers.get(i);
                }
            }
        }
        // Reached when all weights are equal or the total is zero, and the pick is then uniform.
        return allServers.get(ThreadLocalRandom.current().nextInt(length));
    }

    private int getWeight(ServiceInstance server, long currentTime) {
        WarmupSetting warmupSetting = getSetting(server);
        // Full weight 100 applies when there is no setting, the warm-up time is zero, the setting
        // is disabled, or start-time metadata is missing or cannot be parsed.
        if (warmupSetting == null || warmupSetting.getWarmupTime() == 0 || !warmupSetting.isEnabled()) {
            return 100;
        }
        try {
            Long uptime = getUpTime(server, currentTime);
            if (uptime == null) {
                return 100;
            }
            return (int) getWeight(uptime, warmupSetting.getWarmupTime(), warmupSetting.getCurvature());
        } catch (NumberFormatException e) {
            logger.debug("uptime to long error. skip warmup for this instance: {}", server);
        }
        return 100;
    }

    private boolean reachedProtectionThreshold(double allServerSize, double warmupServerSize,
                                               ServiceInstance warmupServer) {
        WarmupSetting setting = getSetting(warmupServer);
        boolean enabledProtection = setting.isEnabledProtection();
        try {
            if (!enabledProtection) {
                return false;
            }
        } catch (NumberFormatException e) {
            logger.debug("protectionThreshold format number error, reached Protection Threshold is false");
            return false;
        }
        double pt = DEFAULT_PROTECTION_THRESHOLD_KEY;
        return (warmupServerSize / allServerSize) * 100 > pt;
    }

    /**
     * A group-specific setting is used only when it exists and is enabled; in every other case the
     * manager's default setting is returned.
     */
    public WarmupSetting getSetting(ServiceInstance server) {
        String groupId = getMetadata(server, "TSF_GROUP_ID");
        WarmupSetting setting = WarmupSettingManager.getWarmupSetting(groupId);
        if (setting != null && setting.isEnabled()) {
            if (logger.isDebugEnabled()) {
                logger.debug("[getSetting] server:{}, groupId:{}, warmup setting:{}", server, groupId, setting);
            }
            return setting;
        }
        return WarmupSettingManager.getDefaultWarmupSetting();
    }

    private List<ServiceInstance>[] preparationServerList(List<ServiceInstance> servers, long currentTime) {
        List<ServiceInstance> warmupList = new ArrayList<>(servers.size());
        List<ServiceInstance> normalList = new ArrayList<>(servers.size());
        for (ServiceInstance server : servers) {
            WarmupSetting setting = getSetting(server);
            // An instance counts as warming only when its setting is enabled, its uptime is known,
            // and its uptime has not passed the warm-up time. Unparseable or missing start times
            // place it in the settled list.
            if (setting != null && setting.isEnabled()) {
                Long uptime;
                try {
                    uptime = getUpTime(server, currentTime);
                } catch (NumberFormatException e) {
                    uptime = null;
                }
                if (uptime == null) {
                    normalList.add(server);
                    continue;
                }
                boolean complete = isComplete(setting.getWarmupTime(), uptime);
                if (!complete) {
                    warmupList.add(server);
                    continue;
                }
                normalList.add(server);
                continue;
            }
            normalList.add(server);
        }
        return new List[]{normalList, warmupList};
    }

    private boolean isComplete(int warmupTime, long uptime) {
        // Strictly greater: an uptime equal to the warm-up time still counts as warming.
        return uptime > warmupTime;
    }

    /**
     * Gets weight.
     *
     * @param uptime       the uptime
     * @param warmupWindows the warmup windows
     * @param curvature    the curvature
     * @return weight weight
     */
    public double getWeight(long uptime, double warmupWindows, int curvature) {
        if (uptime > warmupWindows) {
            return 100;
        }
        // Weight is ceil((uptime/window)^curvature * 100), capped at 100. For example, uptime 30
        // s, window 60 s and curvature 2 give 0.25*100 = 25, while uptime 0 with a positive
        // curvature gives weight 0.
        double ww = uptime / warmupWindows;
        double res = Math.ceil(Math.abs(Math.pow(ww, curvature) * 100));
        return res > 100 ? 100 : res;
    }

    public String getService(List<ServiceInstance> serviceInstances) {
        // The argument is ignored; the configured service id is returned for log messages.
        return this.serviceId;
    }

    /**
     * Returns uptime in seconds, or null when neither time key is present. A NumberFormatException
     * from parsing reaches the caller, and the callers catch it. For example, now 1,000,000 ms and
     * a start of 940,000 ms give 60.
     */
    public Long getUpTime(ServiceInstance server, long currentTime) {
        Long startTime = null;
        if (StringUtils.isNotEmpty(getMetadata(server, TSF_CREATION_TIME_KEY))) {
            startTime = Long.parseLong(getMetadata(server, TSF_CREATION_TIME_KEY)) * 1000;
        }
        if (startTime == null && StringUtils.isNotEmpty(getMetadata(server, TSF_START_TIME_KEY))) {
            startTime = Long.parseLong(getMetadata(server, TSF_START_TIME_KEY));
        }
        if (startTime == null) {
            return null;
        }
        // The absolute value turns a start time in the future into a positive uptime.
        return Math.abs(TimeUnit.MILLISECONDS.toSeconds(currentTime - startTime));
    }

    public String getMetadata(ServiceInstance server, String key) {
        // Returns null when the metadata map is absent or the key is missing.
        if (server.getMetadata() == null) {
            return null;
        }
        return server.getMetadata().get(key);
    }
}
