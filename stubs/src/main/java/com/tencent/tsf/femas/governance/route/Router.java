package com.tencent.tsf.femas.governance.route;

/*
 * Stand-in for the femas framework's router plugin (femas-governance): an adaptor's rules that
 * narrow the instances of a called service. Implementations are named in
 * META-INF/services/com.tencent.tsf.femas.governance.route.Router.
 */

import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;

import java.util.List;

public interface Router {

    List<ServiceInstance> route(Service service, List<ServiceInstance> instances);
}
