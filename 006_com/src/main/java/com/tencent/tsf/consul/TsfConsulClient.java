/*
 * Pairs a Consul raw client with a ConsulClient built on top of it, so both share one transport.
 * The host/port constructor backs the raw client with a fresh pooled HttpClient from
 * ConsulHttpClientFactory.
 */
package com.tencent.tsf.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.ConsulRawClient;

public class TsfConsulClient {

    private ConsulRawClient consulRawClient;

    private ConsulClient consulClient;

    public TsfConsulClient(String agentHost, int agentPort) {
        this.consulRawClient = new ConsulRawClient(agentHost, agentPort, ConsulHttpClientFactory.getNewHttpClient());
        this.consulClient = new ConsulClient(consulRawClient);
    }

    /**
     * Uses the caller's raw client as is, and creates no HTTP client here.
     */
    public TsfConsulClient(ConsulRawClient consulRawClient) {
        this.consulRawClient = consulRawClient;
        this.consulClient = new ConsulClient(consulRawClient);
    }

    public ConsulRawClient consulRawClient() {
        return consulRawClient;
    }

    public ConsulClient consulClient() {
        return consulClient;
    }

}
