/*
 * Keeps Consul TTL checks passing for registered instances. add schedules a heartbeat task per
 * instance id at the configured interval on a single daemon thread, replacing any earlier task for
 * that id; remove cancels it and destroy stops the thread. Each run tries up to three times to
 * mark the check as passing and reports success or failure to the event collector; when Consul
 * answers with an OperationException for this application's own registration, it re-registers
 * after a backoff.
 */
package com.tencent.tsf.discovery;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.OperationException;
import com.tencent.tsf.event.DiscoveryErrorType;
import com.tencent.tsf.event.DiscoveryEventCollector;
import com.tencent.tsf.femas.common.util.TimeUtil;
import com.tencent.tsf.serviceregistry.TsfRegistration;
import com.tencent.tsf.serviceregistry.TsfServiceRegistry;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.tsf.core.util.TsfSpringContextAware;

/**
 * A scheduler for consul heartbeat.
 */
public class TsfRegistryTtlScheduler implements DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(TsfRegistryTtlScheduler.class);

    /**
     * Instance id to its scheduled heartbeat, at most one per id.
     */
    private final Map<String, ScheduledFuture> serviceHeartbeats;
    private final TaskScheduler scheduler;
    private final ScheduledExecutorService executor;

    private TsfHeartbeatProperties configuration;
    private ConsulClient client;
    private final DiscoveryEventCollector eventCollector;

    private static final String CHECK_ID_PREFIX = "service:";

    /**
     * Resolves to the first defined of tsf_token, consul.token, CONSUL_TOKEN,
     * spring.cloud.consul.token and SPRING_CLOUD_CONSUL_TOKEN, else an empty string; it is
     * injected after construction, and add copies it into each task at call time.
     */
    @Value("${tsf_token:${consul.token:${CONSUL_TOKEN:${spring.cloud.consul.token:${SPRING_CLOUD_CONSUL_TOKEN:}}}}}")
    private String aclToken;

    public TsfRegistryTtlScheduler(final TsfHeartbeatProperties configuration,
                                   final ConsulClient client,
                                   final DiscoveryEventCollector eventCollector) {
        this.serviceHeartbeats = new ConcurrentHashMap<>();
        // One daemon thread runs every heartbeat, so runs for different instances go one after
        // another and a retry sleep in one delays the rest; being a daemon, it does not keep the
        // JVM alive.
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setDaemon(true);
            return thread;
        });
        this.scheduler = new ConcurrentTaskScheduler(this.executor);
        this.configuration = configuration;
        this.client = client;

        this.eventCollector = eventCollector;
    }

    public void add(String instanceId) {
        // The period is read from the properties at each add; a task already scheduled keeps the
        // period it started with.
        ScheduledFuture task = scheduler.scheduleAtFixedRate(new ConsulHeartbeatTask(instanceId, aclToken),
                configuration.computeHearbeatInterval().toStandardDuration().getMillis());
        ScheduledFuture previousTask = serviceHeartbeats.put(instanceId, task);
        // Adding an id twice keeps only the newer task and cancels the old one, interrupting it if
        // it is mid-run.
        if (previousTask != null) {
            previousTask.cancel(true);
        }
    }

    public void remove(String instanceId) {
        ScheduledFuture task = serviceHeartbeats.get(instanceId);
        if (task != null) {
            task.cancel(true);
        }
        serviceHeartbeats.remove(instanceId);
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }

    /**
     * Write the heartbeats to consul.
     */
    private class ConsulHeartbeatTask implements Runnable {

        private String checkId;
        private String aclToken;

        /**
         * Check ids carry the service: prefix; e.g. abc becomes service:abc, while service:abc is
         * kept as is.
         */
        ConsulHeartbeatTask(String serviceId, String aclToken) {
            this.checkId = serviceId;
            this.aclToken = aclToken;
            if (!checkId.startsWith(CHECK_ID_PREFIX)) {
                this.checkId = CHECK_ID_PREFIX + checkId;
            }
        }

        @Override
        public void run() {
            long timestamp = System.currentTimeMillis();
            long retryCount = 0;

            // Scales the backoff base with the interval: 20000 ms gives 200 ms and 10000 ms gives
            // 100 ms. Random.nextInt needs a positive bound, so this expects an interval of at
            // least 100 ms.
            int baseDelay = (int) (200.0F * configuration.computeHearbeatInterval().toStandardDuration().getMillis() / 20000.0F);

            for (int i = 0; i < 3; i++) {
                try {
                    log.debug("[{}] Start sending consul heartbeat for: {}", timestamp, checkId);
                    client.agentCheckPass(this.checkId, null, aclToken);
                    log.debug("[{}] End sending consul heartbeat for: {}", timestamp, checkId);
                    eventCollector.addDiscoverySuccessEvent(DiscoveryErrorType.HEART_BEAT_ERROR);
                    return;
                } catch (OperationException ex) {
                    // An OperationException is treated as the registry lacking the service, so the
                    // task tries to re-register the instance instead of only retrying the
                    // heartbeat.
                    eventCollector.addDiscoveryErrorEvent(DiscoveryErrorType.HEART_BEAT_ERROR, "注册中心无对应服务，心跳失败，尝试重新注册, exception:" + ex.getMessage());
                    log.warn("[{}] Sending consul heartbeat error, checkId: {}, operationException: ", timestamp, checkId, ex);
                    log.warn("Sending consul heartbeat fail, will try register operation...");
                    if (TsfSpringContextAware.getApplicationContext() == null) {
                        log.warn("Sending consul heartbeat register cancel, ApplicationContext is null");
                        return;
                    }

                    TsfServiceRegistry tsfServiceRegistry = TsfSpringContextAware.getBean(TsfServiceRegistry.class);
                    TsfRegistration consulRegistration = TsfSpringContextAware.getBean(TsfRegistration.class);

                    try {
                        // Only this application's own registration is renewed; a heartbeat for any
                        // other id stops here without retrying.
                        if (checkId.equals(CHECK_ID_PREFIX + consulRegistration.getInstanceId())) {
                            // With base 200, the first wait before re-registering is 200 to 399 ms
                            // and the next 400 to 599 ms.
                            long interval = (long) (baseDelay * Math.pow(2, retryCount)) + new Random().nextInt(baseDelay);
                            retryCount++;
                            log.warn("[{}] checkId {} sleep: {} ms to {} register.", timestamp, checkId, interval, i);
                            TimeUtil.silentlySleep(interval);
                            tsfServiceRegistry.register(consulRegistration);
                            log.warn("Sending consul heartbeat success, instanceId: {}", consulRegistration.getInstanceId());
                            return;
                        } else {
                            log.warn("Sending consul heartbeat register cancel, heartbeat checkId not equals consul registration instanceId, checkId: {}, instanceId: {}", checkId, consulRegistration.getInstanceId());
                            return;
                        }
                    } catch (Exception exception) {
                        // A failed re-registration falls through to the retry wait below and the
                        // next heartbeat attempt.
                        log.warn("Sending consul heartbeat register error,retry: {}, checkId: {}, exception: ", i, checkId, exception);

                    }

                } catch (Throwable e) {
                    eventCollector.addDiscoveryErrorEvent(DiscoveryErrorType.HEART_BEAT_ERROR, "服务心跳失败, exception:" + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.warn("[{}] Sending consul heartbeat error, checkId: {}, throwable: ", timestamp, checkId, e);
                    } else {
                        log.warn("[{}] Sending consul heartbeat error, checkId: {}, msg: {}", timestamp, checkId, e.getMessage());
                    }
                }

                // 只对前两次进行重试
                if (i < 2) {
                    // With base 200 and plain failures, the waits are 200–399 ms after the first
                    // and 400–599 ms after the second; retryCount is shared with the
                    // re-registration path, so a failed re-registration doubles the following wait
                    // again.
                    long interval = (long) (baseDelay * Math.pow(2, retryCount)) + new Random().nextInt(baseDelay);
                    retryCount++;
                    log.warn("[{}] checkId {} sleep: {} ms to {} heartbeat.", timestamp, checkId, interval, i);
                    TimeUtil.silentlySleep(interval);
                }
            }
        }
    }
}
