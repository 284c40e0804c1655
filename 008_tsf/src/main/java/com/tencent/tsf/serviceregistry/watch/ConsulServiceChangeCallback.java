package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.v1.health.model.HealthService;

import java.util.List;

/**
 * Called on the callback pool with the full instance list plus the added and removed instances.
 */
public interface ConsulServiceChangeCallback {
  /**
   * @param currentServices 当前所有服务列表
   * @param addServices 新增服务列表
   * @param deleteServices 删除服务列表
   */
  void callback(List<HealthService> currentServices, List<HealthService> addServices,
                List<HealthService> deleteServices);
}
