/*
 * Collects service discovery success and error events, queues them, and sends them in batches to
 * an event master over HTTP. The first added event builds the target URL once, under a lock; this
 * URL carries the service name, instance id and a token. Events wait in a queue bounded at 1000,
 * and a scheduled report drains them 50 at a time into one JSON POST per batch. Events are
 * dropped, with a log line, if the URL could not be built, the queue is full, or a POST fails.
 */
package com.tencent.tsf.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.tsf.event.response.EventResponse;
import com.tencent.tsf.femas.adaptor.tsf.common.TsfAdaptorContext;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;

/**
 * Discovery Event Collector.
 *
 */
@EnableTsfScheduling
public class DiscoveryEventCollector {

    private static final Logger LOG = LoggerFactory
            .getLogger(DiscoveryEventCollector.class);

    /**
     * Supplies the token that is put into the event URL at first use.
     */
    private volatile Context commonContext = ContextFactory.getContextInstance();

    /**
     * Gson's HTML escaping is turned off, so characters such as < > & = in error reasons are
     * written as they are in the JSON body.
     */
    Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * These settings fill the URL host and port and the dimension values. When a property is
     * absent, the ID and name fields fall back to an empty string.
     */
    @Value("${tsf_event_master_ip:169.254.0.77}")
    private String eventMasterIp;

    @Value("${tsf_event_master_port:15200}")
    private Integer eventMasterPort;

    @Value("${tsf_app_id:}")
    private String appId;

    @Value("${tsf_region:}")
    private String region;

    @Value("${tsf_instance_id:}")
    private String instanceId;

    @Value("${tsf_namespace_id:}")
    private String tsfNamespaceId;

    @Value("${spring.application.name:}")
    private String serviceName;

    /**
     * This is the capacity of eventQueue. Once the queue holds 1000 events, any further add is
     * dropped.
     */
    private static final Integer QUEUE_THRESHOLD = 1000;

    /**
     * Upper bound on how many events go into one POST. For example, 120 queued events are sent as
     * 50, 50 and 20.
     */
    private static final Integer MAX_BATCH_SIZE = 50;

    private static final String EVENT_NAME = "ins_discover_err";

    private static final String APP_ID_KEY = "appid";

    private static final String NAME_SPACE = "namespaceid";

    private static final String SERVICE_NAME = "servicename";

    private static final String INSTANCE_ID = "instanceid";

    private static final String ERROR_TYPE = "errortype";

    private static final String ERROR_REASON = "error_reason";

    /**
     * Status byte stored on each event: 1 for an error and 0 for a success.
     */
    public static final byte ERROR = 1;

    public static final byte SUCCESS = 0;

    /**
     * Queue
     */
    private BlockingQueue<TsfEventData> eventQueue = new LinkedBlockingQueue<>(QUEUE_THRESHOLD);

    private List<TsfGenericEvent> failedEventList = new ArrayList<>(50);

    /**
     * Volatile flag for the double-checked lazy URL build. It is set to true before the build
     * runs, so a failed build is never retried.
     */
    private volatile boolean init = false;

    /**
     * Event Master Url
     */
    private URI uri;

    public static final char SEPARATOR = '-';

    /**
     * The status is ERROR and the given reason goes into the additional message.
     */
    public void addDiscoveryErrorEvent(DiscoveryErrorType errorType, String errorReason) {
        addDiscoveryEvent(errorType, errorReason, ERROR);
    }

    /**
     * A success carries an empty error reason, but it still records the error type dimension.
     */
    public void addDiscoverySuccessEvent(DiscoveryErrorType errorType) {
        addDiscoveryEvent(errorType, "", SUCCESS);
    }

    /**
     * Add Event
     *
     * @param errorType Discovery Error Type
     * @param errorReason error msg
     */
    private void addDiscoveryEvent(DiscoveryErrorType errorType, String errorReason, byte status) {

        // build url lazily on first event.
        if (!init) {
            synchronized (this) {
                // Second check under the lock, so only one thread runs the config load and the URL
                // build.
                if (!init) {
                    init = true;
                    // the first event (the registration) comes before the femas context is
                    // started: its settings, tsf_token among them, are read here
                    TsfAdaptorContext.initConfig();
                    // The path is /v1/event/{serviceName}/{instanceId}, with each segment
                    // URL-encoded as UTF-8, and the token is added as a query parameter. An
                    // encoding or syntax failure leaves uri null.
                    String normalizeInstance = instanceId;
                    try {
                        uri = new URIBuilder().setScheme("http").setHost(eventMasterIp).setPort(eventMasterPort)
                                .setPath(String.format("/v1/event/%s/%s",
                                        URLEncoder.encode(serviceName, "UTF-8"),
                                        URLEncoder.encode(normalizeInstance, "UTF-8")))
                                .setParameter("token", commonContext.getToken()).build();
                    } catch (URISyntaxException | UnsupportedEncodingException e) {
                        // do not throw this exception.
                        LOG.error("[TSF DISCOVERY EVENT FATAL] Build event request url fail.", e);
                    }
                }
            }
        }

        // If the URL was never built, the event is not queued at all. Because of this, report only
        // sends events when a URL exists.
        if (uri == null) {
            LOG.warn("build event request url fail, can not sent event.");
            return;
        }

        TsfEventData eventData = new TsfEventData();
        // time stamp with second
        eventData.setOccurTime(System.currentTimeMillis() / 1000);
        eventData.setEventName(EVENT_NAME);
        // error or success
        eventData.setStatus(status);

        // set dimensions
        List<TsfEventDataPair> dimensions = new ArrayList<>();
        // The app, namespace, service, instance and error type are sent as dimensions. The error
        // type is the enum constant's name.
        dimensions.add(new TsfEventDataPair(APP_ID_KEY, appId));
        dimensions.add(new TsfEventDataPair(NAME_SPACE, tsfNamespaceId));
        dimensions.add(new TsfEventDataPair(SERVICE_NAME, serviceName));
        dimensions.add(new TsfEventDataPair(INSTANCE_ID, instanceId));
        dimensions.add(new TsfEventDataPair(ERROR_TYPE, errorType.name()));
        eventData.setDimensions(dimensions);

        // set additional_msg
        List<TsfEventDataPair> additionalMsg = new ArrayList<>();
        // The additional message repeats namespace, service and instance and adds the free-text
        // reason, which is empty for a success.
        additionalMsg.add(new TsfEventDataPair(NAME_SPACE, tsfNamespaceId));
        additionalMsg.add(new TsfEventDataPair(SERVICE_NAME, serviceName));
        additionalMsg.add(new TsfEventDataPair(INSTANCE_ID, instanceId));
        additionalMsg.add(new TsfEventDataPair(ERROR_REASON, errorReason));
        eventData.setAdditionalMsg(additionalMsg);

        // set instance id
        eventData.setInstanceId(instanceId);

        // add to queue.
        try {
            // add on a LinkedBlockingQueue at capacity throws IllegalStateException. The catch
            // turns this into a warning and drops the event without blocking the caller.
            eventQueue.add(eventData);
        } catch (Exception e) {
            // queue is full, log this event and drop it.
            LOG.warn("[TSF DISCOVERY EVENT COLLECTOR] eventQueue is full. Log this event and drop it.");
        }
    }

    public BlockingQueue<TsfEventData> getEventQueue() {
        return eventQueue;
    }

    public List<TsfGenericEvent> getFailedEventList() {
        return failedEventList;
    }

    /**
     * report event to event master.
     */
    @TsfScheduled(initialDelay = 1000, fixedDelay = 1000)
    public void report() {

        // The loop keeps draining until the queue reads empty, so events added while it runs can
        // lead to extra batches in the same run. Each batch is tagged with the app id and region.
        while (!eventQueue.isEmpty()) {
            List<TsfEventData> eventDataList = new ArrayList<>();
            TsfGenericEvent genericEvent = new TsfGenericEvent();
            // drainTo moves at most 50 events and removes them from the queue. A batch whose POST
            // fails is therefore lost, not re-queued.
            eventQueue.drainTo(eventDataList, MAX_BATCH_SIZE);
            genericEvent.setEventData(eventDataList);
            // set app id
            genericEvent.setAppId(appId);
            // set region
            genericEvent.setRegion(region);
            postEvent(genericEvent);
        }
    }

    private void postEvent(TsfGenericEvent genericEvent) {

        try {
            // Timeouts are 2 s to connect, 10 s to obtain a pooled connection and 10 s for socket
            // reads.
            RequestConfig config = RequestConfig.custom().setConnectTimeout(2000)
                    .setConnectionRequestTimeout(10000).setSocketTimeout(10000).build();

            // A new client is built for each batch and closed by try-with-resources once the
            // response has been read.
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build()) {
            HttpPost httpPost = new HttpPost(uri);
            StringEntity postBody = new StringEntity(gson.toJson(genericEvent), StandardCharsets.UTF_8);
            httpPost.setEntity(postBody);
            httpPost.setHeader("Content-Type", "application/json");
            HttpResponse httpResponse = httpClient.execute(httpPost);
            String resultString = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
            EventResponse response = gson.fromJson(resultString, EventResponse.class);

            // A non-zero retCode is turned into an exception that carries the raw response. That
            // exception is caught by the outer handler and logged as a warning.
            if (response.getRetCode() != 0) {
                throw new RuntimeException(
                        "Send discovery event failed. Response = [" + resultString + "].");
            }
            LOG.debug("[TSF DISCOVERY EVENT COLLECTOR] Report Event To TSF event-center Success. Response is : {}",
                    resultString);
            }

        } catch (Exception e) {
            LOG.warn("[TSF DISCOVERY EVENT COLLECTOR] Report to event-master failed.", e);
        }
    }

    /**
     * Replaces every run of non-letter, non-digit characters with a single '-' and keeps letters
     * and digits. For example, "a.b__c" becomes "a-b-c" and "_x" becomes "-x". An empty string
     * returns "", and null throws IllegalArgumentException.
     */
    public static String normalizeForDns(String s) {
        if (s == null) {
            throw new IllegalArgumentException(
                    "Consul service ids must not be empty");
        }

        StringBuilder normalized = new StringBuilder();
        Character prev = null;
        for (char curr : s.toCharArray()) {
            Character toAppend = null;
            if (Character.isLetterOrDigit(curr)) {
                toAppend = curr;
            } else {
                // prev holds the last character appended, so a second separator in a row is
                // skipped.
                if (prev == null || prev != SEPARATOR) {
                    toAppend = SEPARATOR;
                }
            }

            if (toAppend != null) {
                normalized.append(toAppend);
                prev = toAppend;
            }
        }
        return normalized.toString();
    }

}
