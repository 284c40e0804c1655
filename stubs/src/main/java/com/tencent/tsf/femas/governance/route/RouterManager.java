package com.tencent.tsf.femas.governance.route;

/*
 * Stand-in for the femas framework's RouterManager (femas-governance): narrows a service's
 * instances by the routers the adaptors plug in (META-INF/services), in turn.
 */

import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class RouterManager {

    private static volatile List<Router> routers;

    /**
     * Without routers all instances are returned.
     */
    public static List<ServiceInstance> route(Service service, List<ServiceInstance> instances) {
        List<ServiceInstance> result = instances;
        for (Router router : routers()) {
            result = router.route(service, result);
        }
        return result;
    }

    private static List<Router> routers() {
        if (routers == null) {
            List<Router> loaded = new ArrayList<>();
            ServiceLoader.load(Router.class, Router.class.getClassLoader()).forEach(loaded::add);
            routers = loaded;
        }
        return routers;
    }
}
