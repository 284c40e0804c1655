/*
 * Collects service-discovery events into a bounded in-memory queue and reports them in batches to
 * an HTTP event endpoint. addDiscoveryEvent builds the upload URI once on first use, then wraps
 * each event with fixed dimension and additional-message pairs and queues it. The scheduled report
 * method drains the queue in batches of up to 50 events, wraps each batch with the app id and
 * region, and postEvent sends it as JSON. The queue and the lazily built uri are the state shared
 * between the producing and reporting paths.
 */
package com.tencent.tsf.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;

@EnableTsfScheduling
public class DiscoveryEventCollector {

    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryEventCollector.class);

    // 事件转json
    Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    // 发送事件http请求相关参数
    @Value("${tsf_event_master_ip:169.254.0.77}")
    private String eventMasterIp;

    /**
     * Together with eventMasterIp, forms the host and port of the upload URI built on the first
     * event.
     */
    @Value("${tsf_event_master_port:15200}")
    private Integer eventMasterPort;

    // 事件中心再收集事件时需要的一些维度信息，在上报的时候都需要带上这些字段进行筛选和统计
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

    // 事件消息队列的最大上限
    private static final Integer QUEUE_THRESHOLD = 1000;

    // 一次上报事件时内所带的事件上限
    private static final Integer MAX_BATCH_SIZE = 50;

    // 事件名常量
    private static final String EVENT_NAME = "ins_discover_err";

    // 维度字段常量
    private static final String APP_ID_KEY = "appid";
    /**
     * Keys shared by the dimension list and the additional-message list.
     */
    private static final String NAME_SPACE = "namespaceid";
    private static final String SERVICE_NAME = "servicename";
    private static final String INSTANCE_ID = "instanceid";
    private static final String ERROR_TYPE = "errortype";
    private static final String ERROR_REASON = "error_reason";

    // 事件状态
    public static final byte ERROR = (byte) 1;
    /**
     * Passed as the status byte of each event.
     */
    public static final byte SUCCESS = (byte) 0;

    // 事件消息队列
    private BlockingQueue<TsfEventData> eventQueue;

    // 失败事件列表
    private List<TsfGenericEvent> failedEventList;

    // 标志位，类初始化的标志位
    private volatile boolean init = false;

    // 目标地址
    private URI uri;

    {
        // Capacity is 1000; add on a full queue throws, which addDiscoveryEvent catches and then
        // drops the event.
        eventQueue = new LinkedBlockingQueue<>(QUEUE_THRESHOLD);
        failedEventList = new ArrayList<>(MAX_BATCH_SIZE);
    }

    /**
     * 上层调用的接口，事件错误消息的上报（当前不上报）
     */
    public void addDiscoveryErrorEvent(DiscoveryErrorType errorType, String errorReason) {
    }

    /**
     * 上层调用的接口，事件正确消息的上报（当前不上报）
     */
    public void addDiscoverySuccessEvent(DiscoveryErrorType errorType) {
    }

    /**
     * 核心的事件收集逻辑，构造事件并放入消息队列
     */
    private void addDiscoveryEvent(DiscoveryErrorType errorType, String errorReason, byte status) {

        // 首次收集事件时构造上传地址
        if (!init) {
            // Double-checked locking, so only one thread builds the URI.
            synchronized (this) {
                if (!init) {
                    // Set before the URI is built, so a failed build is not retried: uri stays
                    // null and every later event returns at the null check below.
                    init = true;
                    String normalizeInstance = instanceId;
                    try {
                        // 构造上传地址
                        uri = new URIBuilder()
                                .setScheme("http")
                                .setHost(eventMasterIp)
                                .setPort(eventMasterPort)
                                .setPath(String.format("/v1/event/%s/%s",
                                        URLEncoder.encode(serviceName, "UTF-8"),
                                        URLEncoder.encode(normalizeInstance, "UTF-8")))
                                .setParameter("token", TsfContext.getToken())
                                .build();
                    } catch (URISyntaxException | UnsupportedEncodingException e) {
                        LOG.error("[TSF DISCOVERY EVENT FATAL] Build event request url fail.", e);
                    }
                }
            }
        }

        // 如果无法构造uri，那么直接返回
        if (uri == null) {
            LOG.warn("build event request url fail, can not sent event.");
            return;
        }

        // 构造事件信息
        TsfEventData eventData = new TsfEventData();
        // Stored in whole seconds: 12345 ms becomes 12.
        eventData.setOccurTime(System.currentTimeMillis() / 1000);
        eventData.setEventName(EVENT_NAME);
        eventData.setStatus(status);

        // 维度字段
        List<TsfEventDataPair> dimensions = new ArrayList<>();
        dimensions.add(new TsfEventDataPair(APP_ID_KEY, appId));
        dimensions.add(new TsfEventDataPair(NAME_SPACE, tsfNamespaceId));
        dimensions.add(new TsfEventDataPair(SERVICE_NAME, serviceName));
        dimensions.add(new TsfEventDataPair(INSTANCE_ID, instanceId));
        // errorType must be non-null because its enum name is read here.
        dimensions.add(new TsfEventDataPair(ERROR_TYPE, errorType.name()));
        eventData.setDimensions(dimensions);
        // 附加信息
        List<TsfEventDataPair> additionalMsg = new ArrayList<>();
        additionalMsg.add(new TsfEventDataPair(NAME_SPACE, tsfNamespaceId));
        additionalMsg.add(new TsfEventDataPair(SERVICE_NAME, serviceName));
        additionalMsg.add(new TsfEventDataPair(INSTANCE_ID, instanceId));
        // The reason goes only into the additional message, not into the dimensions.
        additionalMsg.add(new TsfEventDataPair(ERROR_REASON, errorReason));
        eventData.setAdditionalMsg(additionalMsg);

        eventData.setInstanceId(instanceId);

        // 放入消息队列
        try {
            // The event is logged and discarded instead of blocking when the queue is full.
            eventQueue.add(eventData);
        } catch (Exception e) {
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
     * 每间隔1000毫秒，将事件队列中的事件分批聚合，并调用postEvent方法进行上报
     */
    @TsfScheduled(initialDelay = 1000, fixedDelay = 1000)
    public void report() {
        // Loops until the queue is empty, taking at most 50 per pass: 120 queued events become
        // batches of 50, 50 and 20, meaning three POSTs.
        while (!eventQueue.isEmpty()) {
            List<TsfEventData> eventDataList = new ArrayList<>();
            TsfGenericEvent genericEvent = new TsfGenericEvent();
            eventQueue.drainTo(eventDataList, MAX_BATCH_SIZE);
            genericEvent.setEventData(eventDataList);
            genericEvent.setAppId(appId);
            genericEvent.setRegion(region);
            // postEvent logs its own failures, so a failed batch is lost and the loop moves on to
            // the next batch.
            postEvent(genericEvent);
        }
    }

    /**
     * 上报事件中心
     */
    private void postEvent(TsfGenericEvent genericEvent) {
        try {
            // Connects time out after 2 seconds; waiting for a connection and for socket data each
            // time out after 10 seconds.
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(2000)
                    .setConnectionRequestTimeout(10000)
                    .setSocketTimeout(10000)
                    .build();
            // A new client is built for each batch and closed by try-with-resources when the send
            // finishes.
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build()) {

                HttpPost httpPost = new HttpPost(uri);
                StringEntity postBody = new StringEntity(gson.toJson(genericEvent), StandardCharsets.UTF_8);
                httpPost.setEntity(postBody);
                httpPost.setHeader("Content-Type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                String resultString = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                // An empty body parses to null, so the getRetCode call below throws and is handled
                // by the outer catch.
                EventResponse response = gson.fromJson(resultString, EventResponse.class);
                // Any non-zero return code becomes an exception so it is logged by the same
                // warning path as transport errors.
                if (response.getRetCode() != 0) {
                    throw new RuntimeException("Send discovery event failed. Response = [" + resultString + "].");
                }
                LOG.debug("[TSF DISCOVERY EVENT COLLECTOR] Report Event To TSF event-center Success. Response is : {}", resultString);
            }
        } catch (Exception e) {
            LOG.warn("[TSF DISCOVERY EVENT COLLECTOR] Report to event-master failed.", e);
        }
    }
}
