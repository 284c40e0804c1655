/*
 * Registers and deregisters this service instance through the Consul agent API, and reports its
 * status. register first records the service name, port and id in shared static context. It then
 * PUTs the serialized NewService to the agent, hands the instance id to the TTL heartbeat
 * scheduler and records a discovery event. deregister removes the scheduler entry and then the
 * agent registration. Status maps onto Consul maintenance mode: setStatus toggles it, and
 * getStatus reads it back from the service's health checks. The scheduler may be null, so each use
 * of it is null-guarded.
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
import com.tencent.tsf.femas.adaptor.tsf.common.TsfAdaptorContext;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.util.OtUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.actuate.health.Status;
import org.springframework.cloud.client.serviceregistry.ServiceRegistry;
import org.springframework.util.ReflectionUtils;

/**
 * A {@link ServiceRegistry} implementation for TSF.
 */
public class TsfServiceRegistry implements ServiceRegistry<TsfRegistration> {

    private static Log log = LogFactory.getLog(TsfServiceRegistry.class);


    /**
     * Process-wide context from ContextFactory, shared by every instance of this class. register
     * casts it to TsfAdaptorContext, so any other context type fails there with a
     * ClassCastException.
     */
    private static volatile Context commonContext = ContextFactory.getContextInstance();

    /**
     * Client for the consul agent API.
     */
    private final TsfConsulClient client;

    /**
     * Consul discovery properties.
     */
    private final TsfDiscoveryProperties properties;

    private final TsfRegistryTtlScheduler tsfRegistryTtlScheduler;

    private final TsfHeartbeatProperties tsfHeartbeatProperties;
    private final DiscoveryEventCollector eventCollector;

    /**
     * Construct a new {@link TsfServiceRegistry} instance.
     *
     * @param client     the client for managing the Consul agent
     * @param properties discovery properties
     */
    public TsfServiceRegistry(TsfConsulClient client, TsfDiscoveryProperties properties, TsfRegistryTtlScheduler tsfRegistryTtlScheduler, TsfHeartbeatProperties tsfHeartbeatProperties, DiscoveryEventCollector eventCollector) {
        this.client = client;
        this.properties = properties;
        this.tsfRegistryTtlScheduler = tsfRegistryTtlScheduler;
        this.tsfHeartbeatProperties = tsfHeartbeatProperties;
        this.eventCollector = eventCollector;
    }

    @Override
    public void register(TsfRegistration reg) {
        log.info("Registering service with tsf consul: " + reg.getService());
        try {
            NewService newService = reg.getService();
            ((TsfAdaptorContext) commonContext).init(newService.getName(), newService.getPort(), true);
            OtUtils.setSpringApplicationName(newService.getName());
            OtUtils.setOtServiceNameIfNeeded(newService.getName(), 10);
            TsfAdaptorContext.setServiceInstanceId(newService.getName(), newService.getId());

            // the ACL token is sent only when one is configured
            String token = properties.getAclToken();
            SingleUrlParameters parameters = token != null ? new SingleUrlParameters("token", token) : null;
            // The NewService is sent as JSON through the raw client, so its HTTP status code can
            // be checked directly below.
            String json = GsonFactory.getGson().toJson(newService);
            RawResponse rawResponse = client.consulRawClient().makePutRequest("/v1/agent/service/register", json, new UrlParameters[]{parameters});
            // Any status other than 200 becomes an OperationException. In the ecwid client that is
            // a ConsulException, so the catch below handles it like a transport failure.
            if (rawResponse.getStatusCode() != 200) {
                throw new OperationException(rawResponse);
            }

            // Heartbeats are scheduled only after the agent has accepted the registration, and
            // only when the heartbeat properties enable them and a scheduler bean exists.
            if (tsfHeartbeatProperties.isEnabled() && this.tsfRegistryTtlScheduler != null) {
                this.tsfRegistryTtlScheduler.add(reg.getInstanceId());
            }
            eventCollector.addDiscoverySuccessEvent(DiscoveryErrorType.REGISTER_ERROR);

        } catch (ConsulException e) {
            // With FailFast, the error event is recorded and the exception propagates out of
            // register. Without it, the failure is only recorded and logged, and the instance id
            // is still added to the heartbeat scheduler under the same conditions as on success.
            if (properties.isFailFast()) {
                eventCollector.addDiscoveryErrorEvent(DiscoveryErrorType.REGISTER_ERROR, "服务注册失败，已开启FailFast，服务启动失败");
                log.error("Error registering service with tsf consul: " + reg.getService(), e);
                ReflectionUtils.rethrowRuntimeException(e);
            } else {
                eventCollector.addDiscoveryErrorEvent(DiscoveryErrorType.REGISTER_ERROR, "服务注册失败，未开启FailFast，服务启动成功, exception:" + e.getMessage());
                if (tsfHeartbeatProperties.isEnabled() && this.tsfRegistryTtlScheduler != null) {
                    this.tsfRegistryTtlScheduler.add(reg.getInstanceId());
                }
            }
            // Reached only when FailFast is off, because rethrowRuntimeException throws in the
            // other branch.
            log.warn("Failfast is false. Error registering service with tsf consul: " + reg.getService(), e);
        }
    }

    @Override
    public void deregister(TsfRegistration reg) {
        // The instance id leaves the heartbeat scheduler before the agent deregistration. This
        // removal runs whenever a scheduler exists, even if the heartbeat properties disable
        // heartbeats.
        if (this.tsfRegistryTtlScheduler != null) {
            this.tsfRegistryTtlScheduler.remove(reg.getInstanceId());
        }
        if (log.isInfoEnabled()) {
            log.info("Deregistering service with tsf consul: " + reg.getInstanceId());
        }
        this.client.consulClient().agentServiceDeregister(reg.getInstanceId(), this.properties.getAclToken());
    }

    public void close() {
    }

    @Override
    public void setStatus(TsfRegistration registration, String status) {
        // Matching against the actuator codes ignores case. "out_of_service" turns Consul
        // maintenance mode on and "up" turns it off. Any other value, such as "DOWN", throws, and
        // a null status throws NullPointerException at this call.
        if (status.equalsIgnoreCase(Status.OUT_OF_SERVICE.getCode())) {
            this.client.consulClient().agentServiceSetMaintenance(
                    registration.getInstanceId(), true);
            return;
        }
        if (status.equalsIgnoreCase(Status.UP.getCode())) {
            this.client.consulClient().agentServiceSetMaintenance(
                    registration.getInstanceId(), false);
            return;
        }
        throw new IllegalArgumentException("Unknown status: " + status);
    }

    @Override
    public Object getStatus(TsfRegistration registration) {
        // returns the checks of all instances of the service
        String serviceId = registration.getServiceId();
        Response<List<Check>> checksResponse = this.client.consulClient().getHealthChecksForService(serviceId,
                QueryParams.DEFAULT);
        List<Check> checks = checksResponse.getValue();
        for (Check check : checks) {
            // A check belongs to this instance when its service id equals the instance id, and the
            // agent's maintenance check name is compared ignoring case. Any other checks, even
            // failing ones, leave the result UP.
            if (check.getServiceId().equals(registration.getInstanceId()) && check.getName()
                    .equalsIgnoreCase("Service Maintenance Mode")) {
                return Status.OUT_OF_SERVICE.getCode();
            }
        }
        return Status.UP.getCode();
    }

}
