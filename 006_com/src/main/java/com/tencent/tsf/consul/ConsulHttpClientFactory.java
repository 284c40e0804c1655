/*
 * Creates a new Apache HttpClient on every call, for talking to Consul. Its pooling connection
 * manager is sized from a system property, it uses fixed connect and read timeouts, and
 * useSystemProperties lets JVM settings configure the rest.
 */
package com.tencent.tsf.consul;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 构建consul http client
 *
 */
public class ConsulHttpClientFactory {

    final static int DEFAULT_MAX_CONNECTIONS = 10000;

    /**
     * 10000 ms, used both to open a connection and to wait for a free pooled connection.
     */
    final static int DEFAULT_CONNECTION_TIMEOUT = 10000;

    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes, applied as the socket read timeout.
     */
    final static int DEFAULT_READ_TIMEOUT = 10 * 60 * 1000;

    public static HttpClient getNewHttpClient() {
        // The system property "consul_max_connections" overrides 10000, and a non-numeric value
        // throws NumberFormatException here.
        Integer consulMaxConnections = Integer.valueOf(System.getProperty("consul_max_connections", String.valueOf(DEFAULT_MAX_CONNECTIONS)));
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(consulMaxConnections);
        // The same value caps both the total and each route, so one route may take the whole pool.
        connectionManager.setDefaultMaxPerRoute(consulMaxConnections);

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT)
                .setConnectionRequestTimeout(DEFAULT_CONNECTION_TIMEOUT)
                .setSocketTimeout(DEFAULT_READ_TIMEOUT)	// set default READ TIMEOUT
                .build();

        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .useSystemProperties();

        return httpClientBuilder.build();
    }

}
