/*
 * Long-polls the Consul health endpoint for one service's passing instances and works out which
 * instances were added or removed since the last answer. On each run it sends a blocking query
 * with the last Consul index, diffs the answer against the previous snapshot by service id, and
 * publishes a refresh event through the static publisher when anything changed. The instance list
 * and index are kept between runs, so one task object must be rescheduled on the same thread of
 * control rather than shared across concurrent runs.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.UrlParameters;
import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.health.model.HealthService;
import com.google.gson.reflect.TypeToken;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.TsfDiscoveryProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.util.IPAddressUtil;
import org.springframework.util.StringUtils;

public class ConsulServiceListenerTask implements Runnable {
  private static Logger logger = LoggerFactory.getLogger(ConsulServiceListenerTask.class);

  /**
   * Wait time of the blocking query in seconds: Consul holds the request open until the index
   * moves or this time runs out.
   */
  private static final int DEFAULT_WATCH_TIMEOUT = 55;

  private String serviceName;

  private boolean global;

  private String localInstanceId;

  private TsfConsulClient tsfConsulClient;

  private TsfDiscoveryProperties tsfDiscoveryProperties;

  /**
   * Snapshot from the previous answer; null until the first answer arrives, which only sets the
   * baseline.
   */
  private List<HealthService> last = null;

  /**
   * Consul index from the previous answer; the next query blocks until the service changes past
   * it.
   */
  private long index = -1;

  public ConsulServiceListenerTask(String serviceName, boolean global, String localInstanceId,
                                   TsfConsulClient tsfConsulClient, TsfDiscoveryProperties tsfDiscoveryProperties) {
    this.serviceName = serviceName;
    this.global = global;
    this.localInstanceId = localInstanceId;
    this.tsfConsulClient = tsfConsulClient;
    this.tsfDiscoveryProperties = tsfDiscoveryProperties;
  }

  @Override
  public void run() {
    // Without a client or properties the run does nothing, and each scheduled run repeats this
    // warning.
    if (tsfConsulClient == null || tsfDiscoveryProperties == null) {
      logger.warn("tsfConsulClient or tsfDiscoveryProperties is null");
      return;
    }
    try {
      String token = tsfDiscoveryProperties.getAclToken();
      // the ACL token itself is never written to the log
      String loggedToken = token != null ? "******" : null;
      // When no ACL token is set, null is passed in the parameter array in place of a token
      // parameter.
      UrlParameters aclParameter = token != null ? new SingleUrlParameters("token", token)
          : null;
      // Asks Consul for instances whose health checks are all passing, so an instance failing a
      // check shows up as deleted.
      UrlParameters onlyPassing = new SingleUrlParameters("passing");
      UrlParameters nsTypeParameter = global
          ? new SingleUrlParameters("nsType", "GLOBAL")
          : new SingleUrlParameters("nsType", "DEF");
      // Uses the stored index, so after the first answer this request blocks until the set changes
      // or the wait ends.
      QueryParams queryParams = new QueryParams(DEFAULT_WATCH_TIMEOUT, this.index);

      UrlParameters preferIPv6 = IPAddressUtil.preferIpv6() ? new SingleUrlParameters(
          "preferIPv6", "true") : null;

      logger.debug(
          "request, serviceName:{}, token:{}, nsType:{}, queryParams:{} ", serviceName, loggedToken,
          nsTypeParameter.toUrlParameters(), queryParams.toUrlParameters());
      // Every GET query parameter is passed in one array: passing filter, optional token,
      // namespace type, wait and index, and optional IPv6 preference.
      RawResponse rawResponse = tsfConsulClient.consulRawClient().makeGetRequest(
          "/v1/health/service/" + serviceName, new UrlParameters[] { onlyPassing, aclParameter,
          nsTypeParameter, queryParams, preferIPv6 });

      List<HealthService> currentServices = GsonFactory.getGson().fromJson(
          rawResponse.getContent(), new TypeToken<List<HealthService>>() {
          }.getType());

      // Only a response carrying an index moves the stored index; otherwise the next query reuses
      // the old index.
      if (rawResponse != null && rawResponse.getConsulIndex() != null) {
        logger.debug("raw response index:{}, content:{}, ", rawResponse.getConsulIndex(),
            rawResponse.getContent());
        this.index = rawResponse.getConsulIndex();
      } else {
        logger.warn("raw response is error, request, serviceName:{}, token:{}, nsType:{}, queryParams:{} ",
            serviceName, loggedToken, nsTypeParameter.toUrlParameters(), queryParams.toUrlParameters());
      }
      // On the first answer, a null answer, or when both snapshots are empty, the answer just
      // becomes the new baseline and nothing is published. A null answer therefore also resets the
      // baseline, and the next answer is not diffed.
      if (last == null || currentServices == null
          || (last.size() == 0 && currentServices.size() == 0)) {
        last = currentServices;
        return;
      }
      List<HealthService> addList = new ArrayList<HealthService>();
      List<HealthService> deleteList = new ArrayList<HealthService>();
      // Maps from service id to instance make each membership check constant-time; entries without
      // an id are left out.
      Map<String, HealthService> lastServiesMap = new HashMap<>();
      Map<String, HealthService> currentServiesMap = new HashMap<>();
      for (HealthService healthService : last) {
        if (healthService != null && healthService.getService() != null) {
          String tempServiecId = healthService.getService().getId();
          if (!StringUtils.isEmpty(tempServiecId)) {
            lastServiesMap.put(tempServiecId, healthService);
          }
        }
      }
      for (HealthService healthService : currentServices) {
        if (healthService != null && healthService.getService() != null) {
          String tempServiecId = healthService.getService().getId();
          if (!StringUtils.isEmpty(tempServiecId)) {
            currentServiesMap.put(tempServiecId, healthService);
          }
        }
      }
      // Example: previous ids {a, b} and current ids {b, c} give add [c] and delete [a], while b
      // appears in neither list.
      for (HealthService healthService : currentServices) {
        if (healthService != null && healthService.getService() != null) {
          String tempServiecId = healthService.getService().getId();
          if (!lastServiesMap.containsKey(tempServiecId)) {
            addList.add(healthService);
          }
        }
      }
      for (HealthService healthService : last) {
        if (healthService != null && healthService.getService() != null) {
          String tempServiecId = healthService.getService().getId();
          if (!currentServiesMap.containsKey(tempServiecId)) {
            deleteList.add(healthService);
          }
        }
      }
      // By default the unfiltered current and deleted lists go to the event.
      List<HealthService> tempCurrentServices = currentServices;
      List<HealthService> tempDeleteServices = deleteList;
      // When set, the local instance is removed from the current, added and deleted lists.
      if (!StringUtils.isEmpty(localInstanceId)) {
        // remove local instance
        tempCurrentServices = new ArrayList<HealthService>();
        // Filters the local instance out of all three lists, so a watcher of its own service never
        // sees itself appear or vanish.
        for (HealthService healthService : currentServices) {
          if (!localInstanceId.equals(healthService.getService().getId())) {
            tempCurrentServices.add(healthService);
          }
        }
        tempDeleteServices = new ArrayList<HealthService>();
        for (HealthService healthService : deleteList) {
          if (!localInstanceId.equals(healthService.getService().getId())) {
            tempDeleteServices.add(healthService);
          }
        }
        List<HealthService> tempAddServices = new ArrayList<HealthService>();
        for (HealthService healthService : addList) {
          if (!localInstanceId.equals(healthService.getService().getId())) {
            tempAddServices.add(healthService);
          }
        }
        addList = tempAddServices;
      }

      // An event is published only if something is left to report after filtering, so a change to
      // the local instance alone produces no event.
      if (addList.size() > 0 || tempDeleteServices.size() > 0) {
        // A Gson round trip gives callbacks fresh copies of each list, so nothing they change can
        // alter the snapshot kept in last.
        tempCurrentServices = GsonFactory.getGson().fromJson(
            GsonFactory.getGson().toJson(tempCurrentServices),
            new TypeToken<List<HealthService>>() {
            }.getType());
        addList = GsonFactory.getGson().fromJson(GsonFactory.getGson().toJson(addList),
            new TypeToken<List<HealthService>>() {
            }.getType());
        tempDeleteServices = GsonFactory.getGson().fromJson(
            GsonFactory.getGson().toJson(tempDeleteServices),
            new TypeToken<List<HealthService>>() {
            }.getType());
        ConsulServiceRefreshPublisher.publishConsulConfigRefreshEvent(this, serviceName, global,
            tempCurrentServices, addList, tempDeleteServices);
      }
      // The unfiltered answer is stored, so the next diff still compares against every instance,
      // including the local one.
      last = currentServices;
    } catch (Exception e) {
      // Any failure is logged and the run pauses for the configured error delay, so a failing
      // endpoint is not polled in a tight loop.
      logger.error("error in ConsulServiceListenerTask:{}", e.getMessage());
      try {
        Thread.sleep(tsfDiscoveryProperties.getCallbackErrorDelay());
      } catch (InterruptedException exception) {
        logger.error("error in ConsulServiceListenerTask sleep :{}", exception.getMessage());
        // Restores the interrupt flag so the executor can see the task was cancelled.
        Thread.currentThread().interrupt();
      }
    }
  }
}
