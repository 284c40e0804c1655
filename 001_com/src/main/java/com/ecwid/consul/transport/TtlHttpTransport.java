package com.ecwid.consul.transport;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The transport of the client that sends the TTL heartbeats: the library's default pool and
 * timeouts, but its own read timeout, so that a hung agent does not hold the heartbeat thread for
 * the default ten minutes.
 */
public class TtlHttpTransport extends AbstractHttpTransport {

    private final HttpClient httpClient;

    /**
     * @param readTimeout read timeout in milliseconds
     */
    public TtlHttpTransport(int readTimeout) {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(DEFAULT_MAX_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(DEFAULT_MAX_PER_ROUTE_CONNECTIONS);

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT)
                .setConnectionRequestTimeout(DEFAULT_CONNECTION_TIMEOUT)
                .setSocketTimeout(readTimeout)
                .build();

        this.httpClient = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .useSystemProperties()
                .build();
    }

    @Override
    public HttpClient getHttpClient() {
        return httpClient;
    }
}
