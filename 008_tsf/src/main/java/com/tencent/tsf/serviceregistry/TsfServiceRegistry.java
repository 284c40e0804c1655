/*
 * Implements Spring Cloud's ServiceRegistry against a Consul agent reached through
 * TsfConsulClient. register serializes the registration's NewService with Gson and PUTs it to the
 * agent's service register endpoint, adding an ACL token when one is configured. When heartbeats
 * are enabled and a scheduler exists, it then hands the instance id to the TTL scheduler, and it
 * reports each outcome to DiscoveryEventCollector. deregister takes the instance out of the
 * scheduler before asking the agent to drop it. setStatus and getStatus map Spring Boot's UP and
 * OUT_OF_SERVICE onto Consul maintenance mode.
 */
package com.tencent.tsf.serviceregistry;

import com.ecwid.consul.ConsulException;
import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.UrlParameters;
import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.OperationException;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.agent.model.NewService;
import com.ecwid.consul.v1.health.model.Check;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.TsfDiscoveryProperties;
import com.tencent.tsf.discovery.TsfHeartbeatProperties;
import com.tencent.tsf.discovery.TsfRegistryTtlScheduler;
import com.tencent.tsf.event.DiscoveryErrorType;
import com.tencent.tsf.event.DiscoveryEventCollector;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.actuate.health.Status;
import org.springframework.cloud.client.serviceregistry.ServiceRegistry;
import org.springframework.util.ReflectionUtils;

/**
 * 描述: TSF服务注册
 */
public class TsfServiceRegistry implements ServiceRegistry<TsfRegistration> {

    private static Log log = LogFactory.getLog(TsfServiceRegistry.class);

    private final TsfConsulClient client;

    private final TsfDiscoveryProperties properties;

    private final TsfRegistryTtlScheduler tsfRegistryTtlScheduler;

    private final TsfHeartbeatProperties tsfHeartbeatProperties;

    private final DiscoveryEventCollector eventCollector;

    public TsfServiceRegistry(TsfConsulClient client, TsfDiscoveryProperties properties,
                              TsfRegistryTtlScheduler tsfRegistryTtlScheduler,
                              TsfHeartbeatProperties tsfHeartbeatProperties,
                              final DiscoveryEventCollector eventCollector) {
        this.client = client;
        this.properties = properties;
        this.tsfRegistryTtlScheduler = tsfRegistryTtlScheduler;
        this.tsfHeartbeatProperties = tsfHeartbeatProperties;
        this.eventCollector = eventCollector;
    }

    /**
     * 描述: 手动实现服务注册
     *
     * @param reg 待注册的服务
     */
    @Override
    public void register(TsfRegistration reg) {
        log.info("Registering service with tsf consul: " + reg.getService());
        // Stays null when no ACL token is configured, so the request then carries no token
        // parameter.
        UrlParameters tokenParam = null;
        try {
            NewService newService = reg.getService();

            String token = properties.getAclToken();
            if (token != null) {
                tokenParam = new SingleUrlParameters("token", token);
            }
            String json = GsonFactory.getGson().toJson(newService);

            RawResponse rawResponse = client.consulRawClient().makePutRequest(
                    "/v1/agent/service/register", json, tokenParam
            );
            // Any status other than 200 becomes an OperationException, a ConsulException, so it
            // lands in the catch block below.
            if (rawResponse.getStatusCode() != 200) {
                throw new OperationException(rawResponse);
            }
            // The scheduler check guards against a null scheduler, which occurs when no heartbeat
            // scheduler bean was created.
            if (tsfHeartbeatProperties.isEnabled() && tsfRegistryTtlScheduler != null) {
                tsfRegistryTtlScheduler.add(reg.getInstanceId());
            }
            // The success event is filed under the REGISTER_ERROR type, the same type that the
            // failure events below use.
            eventCollector.addDiscoverySuccessEvent(DiscoveryErrorType.REGISTER_ERROR);
        } catch (ConsulException e) {
            // With fail-fast on, the failure is recorded and rethrown as a runtime exception so
            // startup fails. With it off, the failure is recorded, the instance is still added to
            // the TTL scheduler when heartbeats are enabled, and startup continues.
            if (properties.isFailFast()) {
                eventCollector.addDiscoveryErrorEvent(DiscoveryErrorType.REGISTER_ERROR, "服务注册失败，已开启FailFast，服务启动失败");
                log.error("Error registering service with tsf consul: " + reg.getService(), e);
                ReflectionUtils.rethrowRuntimeException(e);
            } else {
                eventCollector.addDiscoveryErrorEvent(DiscoveryErrorType.REGISTER_ERROR, "服务注册失败，未开启FailFast，服务启动成功, exception:" + e.getMessage());
                if (tsfHeartbeatProperties.isEnabled() && tsfRegistryTtlScheduler != null) {
                    tsfRegistryTtlScheduler.add(reg.getInstanceId());
                }
            }
            // Reached only when fail-fast is off, because the fail-fast branch has already thrown.
            log.warn("Failfast is false. "
                    + "Error registering service with tsf consul: " + reg.getService(), e);
        }
    }

    @Override
    public void deregister(TsfRegistration reg) {
        // The instance is removed from the scheduler before the agent call. Unlike register, this
        // does not check the heartbeat enabled flag.
        if (tsfRegistryTtlScheduler != null) {
            tsfRegistryTtlScheduler.remove(reg.getInstanceId());
        }
        if (log.isInfoEnabled()) {
            log.info("Deregistering service with tsf consul: " + reg.getInstanceId());
        }
        // Uses the same ACL token as register.
        client.consulClient().agentServiceDeregister(reg.getInstanceId(), this.properties.getAclToken());
    }

    @Override
    public void close() {
        // no op
    }

    @Override
    public void setStatus(TsfRegistration registration, String status) {
        // Codes are compared case-insensitively. For example, "out_of_service" turns maintenance
        // mode on, "up" turns it off, and any other value such as "DOWN" throws
        // IllegalArgumentException.
        if (status.equalsIgnoreCase(Status.OUT_OF_SERVICE.getCode())) {
            client.consulClient().agentServiceSetMaintenance(registration.getInstanceId(), true);
        } else if (status.equalsIgnoreCase(Status.UP.getCode())) {
            client.consulClient().agentServiceSetMaintenance(registration.getInstanceId(), false);
        } else {
            throw new IllegalArgumentException("Unknown status: " + status);
        }
    }

    @Override
    public Object getStatus(TsfRegistration reg) {
        // Health checks are fetched for the whole service id and then filtered by this instance
        // id.
        String serviceId = reg.getServiceId();
        Response<List<Check>> response = client.consulClient().getHealthChecksForService(serviceId, QueryParams.DEFAULT);
        List<Check> checks = response.getValue();
        // The instance reports OUT_OF_SERVICE only if one of its checks is named "Service
        // Maintenance Mode". In every other case, including when it has no checks, it reports UP.
        for (Check check : checks) {
            if (check.getServiceId().equals(reg.getInstanceId())) {
                if (check.getName().equalsIgnoreCase("Service Maintenance Mode")) {
                    return Status.OUT_OF_SERVICE.getCode();
                }
            }
        }
        return Status.UP.getCode();
    }
}
