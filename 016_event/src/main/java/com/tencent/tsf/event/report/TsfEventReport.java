/*
 * Sends a batch of events to the event center as one JSON POST to the path /event/report over http
 * on the given host and port, then checks the reply. The URI is built once in the constructor.
 * Each postEvent call creates a fresh HTTP client, serializes the list with Gson, parses the reply
 * as EventResponse and treats a non-blank errorInfo as failure. Exceptions from connecting,
 * sending or error replies are logged rather than thrown to the caller.
 */
package com.tencent.tsf.event.report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.tsf.event.request.CloudEvent;
import com.tencent.tsf.event.response.EventResponse;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TSF事件流上报
 */
public class TsfEventReport implements EventReport<CloudEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(TsfEventReport.class);

    /**
     * 上报master ip
     */
    private final String eventMasterIp;

    /**
     * 上报master 端口
     */
    private final Integer eventMasterPort;

    /**
     * HTML escaping is off, so characters such as < and & reach the event center unescaped in the
     * JSON body.
     */
    Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private URI uri;

    public TsfEventReport(String eventMasterIp, Integer eventMasterPort) {
        this.eventMasterIp = eventMasterIp;
        this.eventMasterPort = eventMasterPort;
        initUri();
    }

    /**
     * If building the URI throws, the error is ignored and uri stays null.
     */
    private void initUri() {
        try {
            this.uri = new URIBuilder()
                    .setScheme("http")
                    .setHost(this.eventMasterIp)
                    .setPort(this.eventMasterPort)
                    .setPath("/event/report")
                    .build();
        } catch (Throwable e) {
            //ignore
        }
    }

    @Override
    public void postEvent(List<CloudEvent> eventData) {
        StringEntity postBody = null;
        // Waits up to 2 s to connect, 10 s to lease a connection and 10 s between packets of data.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(2000).setConnectionRequestTimeout(10000)
                .setSocketTimeout(10000).build();
        // try-with-resources closes the client and its connections after each batch.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build()) {
            HttpPost httpPost = new HttpPost(uri);
            postBody = new StringEntity(gson.toJson(eventData), StandardCharsets.UTF_8);
            httpPost.setEntity(postBody);
            httpPost.setHeader("Content-Type", "application/json");
            HttpResponse httpResponse = httpClient.execute(httpPost);
            String resultString = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
            EventResponse response = gson.fromJson(resultString, EventResponse.class);
            // A reply with a non-blank errorInfo is turned into an exception, so it takes the same
            // logging path as transport failures.
            if (StringUtils.isNotBlank(response.getErrorInfo())) {
                throw new RuntimeException("Send event failed. Response = [" + resultString + "].");
            }
            LOG.debug("postEvent body:{}", postBody);
            LOG.info("Report Event To TSF event-center Success. Response is : {}", resultString);
        } catch (Exception e) {
            // At debug level the body and the stack trace are logged; otherwise only the message
            // is logged, at warn level.
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF EVENT COLLECTOR] Report to event-master failed, postBody:{}.", postBody, e);
            } else {
                LOG.warn("[TSF EVENT COLLECTOR] Report to event-master failed, msg:{}.", e.getMessage());
            }
        }
    }
}
