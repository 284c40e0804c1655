/*
 * Contract for a store that refreshes its gateway data on each load() call.
 */
package com.tencent.tsf.gateway.core.repo;

public interface IGatewayRepo {


    void load();
}
