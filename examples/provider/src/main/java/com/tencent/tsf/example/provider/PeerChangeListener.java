/*
 * Logs the instance ids of the service peer that were added and removed on each watch callback,
 * along with whether it was the initial one.
 */
package com.tencent.tsf.example.provider;

import com.ecwid.consul.v1.health.model.HealthService;
import com.tencent.tsf.serviceregistry.watch.ConsulServiceChangeCallback;
import com.tencent.tsf.serviceregistry.watch.ConsulServiceChangeListener;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the instances of the service "peer" that come and go.
 */
@ConsulServiceChangeListener(serviceName = "peer")
public class PeerChangeListener implements ConsulServiceChangeCallback {

    private static final Logger log = LoggerFactory.getLogger(PeerChangeListener.class);

    @Override
    public void callback(List<HealthService> currentServices, List<HealthService> addServices,
                         List<HealthService> deleteServices, boolean init) {
        // DiscoveryTest waits for this exact text, for example "init=false, added=[peer-3],
        // removed=[]". Changing the format breaks that test.
        log.info("peer instances changed: init={}, added={}, removed={}", init, ids(addServices), ids(deleteServices));
    }

    private static List<String> ids(List<HealthService> services) {
        // Takes the Consul service id of each instance, not its address.
        return services.stream().map(s -> s.getService().getId()).collect(Collectors.toList());
    }
}
