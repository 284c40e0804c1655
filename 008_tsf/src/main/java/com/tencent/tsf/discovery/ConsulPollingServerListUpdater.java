package com.tencent.tsf.discovery;

/**
 * Names the threads that poll a Ribbon server list with Consul blocking queries. TsfServerList
 * keeps a Consul index only on threads named "tsf-" + SECOND_PREFIX + ...
 */
public class ConsulPollingServerListUpdater {

    public static final String SECOND_PREFIX = "consul-polling-server-list-updater-";
}
