/*
 * Connects TSF registration and discovery to Dubbo's failback registry: providers are registered
 * as service instances that carry their full Dubbo URL in metadata, and consumers rebuild provider
 * URLs from discovered instances. The constructor builds a registry config, then builds the
 * registry and discovery client from its protocol and parameters; the do* callbacks use all three.
 * register and unregister skip consumer URLs and move the host to a valid local address before the
 * base class calls doRegister or doUnregister. subscribe and unsubscribe skip provider URLs. The
 * URL layout doRegister writes, split or whole depending on whether a TSF token is set, must match
 * what convert reads back.
 */
package com.tencent.tsf.atom.extensions.dubbo.registry;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.UrlUtils;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.support.ConsulServiceNotifyListener;
import com.alibaba.dubbo.registry.support.FailbackRegistry;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.tencent.tsf.atom.adaptor.tsf.common.TsfContext;
import com.tencent.tsf.atom.adaptor.tsf.common.registry.TsfRegistry;
import com.tencent.tsf.atom.adaptor.tsf.governance.auth.TsfAuthHandler;
import com.tencent.tsf.atom.adaptor.tsf.governance.circuitbreaker.TsfCircuitBreakerHandler;
import com.tencent.tsf.atom.adaptor.tsf.governance.lane.TsfLaneHandler;
import com.tencent.tsf.atom.adaptor.tsf.governance.loadbalance.TsfLoadBalancerHandler;
import com.tencent.tsf.femas.adaptor.tsf.governance.ratelimiter.TsfRateLimiter;
import com.tencent.tsf.atom.adaptor.tsf.governance.ratelimiter.TsfRateLimiterHandler;
import com.tencent.tsf.atom.adaptor.tsf.governance.router.TsfRouterHandler;
import com.tencent.tsf.atom.common.discovery.DiscoveryService;
import com.tencent.tsf.atom.common.discovery.ServiceDiscoveryClient;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;
import com.tencent.tsf.atom.common.serviceregistry.RegistryService;
import com.tencent.tsf.atom.common.serviceregistry.ServiceRegistry;
import com.tencent.tsf.femas.common.util.StringUtils;
import com.tencent.tsf.atom.extensions.dubbo.filter.TsfDubboTracerManager;
import com.tencent.tsf.atom.extensions.dubbo.swagger.SwaggerUtils;
import com.tencent.tsf.atom.extensions.dubbo.util.CommonUtils;
import com.tencent.tsf.atom.governance.api.entity.OpenApiEntity;
import com.tencent.tsf.atom.governance.api.entity.OpenApiPath;
import com.tencent.tsf.atom.governance.api.entity.OpenApiResponse;
import com.tencent.tsf.femas.governance.ratelimit.RateLimiterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AtomDubboRegistry extends FailbackRegistry {
  private static final Logger logger = LoggerFactory.getLogger(AtomDubboRegistry.class);
  /**
   * Built once in the constructor. Its insId goes into every instance id, and its endpoint tags
   * are set on every instance.
   */
  private RegistryConfig registryConfig;
  private ServiceRegistry serviceRegistry;
  private ServiceDiscoveryClient serviceDiscoveryClient;
  /**
   * Together with CONSUL_NAME_SEPARATOR this forms instance ids shaped as dubbo-<insId>-<service
   * name>.
   */
  private static final String DUBBO_SERVICEID_PREFIX = "dubbo-";
  private static final String CONSUL_NAME_SEPARATOR = "-";

  public AtomDubboRegistry(URL url) {
    super(url);
    // Must run first, because buildRegistry and buildServiceDiscoveryClient read the protocol and
    // parameters from registryConfig.
    registryConfig = buildRegistryConfig(url);
    serviceRegistry = buildRegistry();
    serviceDiscoveryClient = buildServiceDiscoveryClient();
    // Tracer setup is best effort: any Throwable is only logged as a warning, so creating the
    // registry still succeeds.
    try {
      String clientName = url.getParameter("application");
      if (StringUtils.isNotEmpty(clientName)) {
        TsfContext.setClientName(clientName);
        TsfDubboTracerManager.getTsfDubboTracer(clientName);
      }
    } catch (Throwable e) {
      logger.warn("[AtomDubboRegistry] trace init error: " + e.getMessage());
    }
  }

  /**
   * Service names come from the URL's service interface, mapped through CommonUtils.toServiceName.
   */
  private static String toServiceName(URL url) {
    return CommonUtils.toServiceName(toCategoryPath(url));
  }

  private static String toCategoryPath(URL url) {
    return toServicePath(url);
  }

  private static String toServicePath(URL url) {
    return url.getServiceInterface();
  }


  @Override
  public void register(URL url) {
    // Consumer URLs are not written to the registry. Provider URLs get a valid local host first,
    // and then the base class calls doRegister.
    if (isConsumerSide(url)) {
      return;
    }
    super.register(toValidLocalURL(url));
  }


  /**
   * 构建服务发现客户端
   *
   * @return ServiceDiscoveryClient
   */
  private ServiceDiscoveryClient buildServiceDiscoveryClient() {
    return DiscoveryService
        .createDiscoveryClient(registryConfig.getProtocol(), registryConfig.getParameters());
  }

  /**
   * 构建注册中心
   *
   * @return ServiceRegistry
   */
  private ServiceRegistry buildRegistry() {
    return RegistryService
        .createRegistry(registryConfig.getProtocol(), registryConfig.getParameters());
  }

  /**
   * 从参数里构建Service
   *
   * @param url 构建Service
   * @return Service
   */
  public static Service buildService(URL url) {
    // The namespace defaults to the namespace.id system tag. An owner parameter that starts with
    // namespace- overrides it: owner=namespace-a1 gives namespace namespace-a1, while owner=team1
    // is ignored.
    String namespaceId = TsfContext.getSystemTag("namespace.id");

    String owner = url.getParameter("owner");
    if (com.alibaba.dubbo.common.utils.StringUtils.isNotEmpty(owner) && owner.startsWith("namespace-")) {
      namespaceId = owner;
      logger.debug("replace namespace id by owner, owner:" + owner);
    }

    return new Service(namespaceId, toServiceName(url));
  }

  /**
   * 构建注册信息
   *
   * @param url 由服务端暴露服务时构造的url
   * @return RegistryConfig
   */
  private RegistryConfig buildRegistryConfig(URL url) {
    // TsfContext.init() is called before the instance.id tag, the Consul config map and the
    // register metadata are read from the context.
    TsfContext.init();

    String insId = TsfContext.getSystemTag("instance.id");
    Map<String, String> registerMetadataMap = TsfRegistry
        .getRegisterMetadataMap();
    // The protocol is always consul. RegistryConfig's setters copy the parameters and metadata
    // into their own maps, and the tags start empty.
    RegistryConfig registryConfig =
        new RegistryConfig().setProtocol("consul")
            .setInsId(insId)
            .setParameters(TsfContext.CONSUL_CONFIG_MAP)
            .setEndpointMetadata(registerMetadataMap)
            .setEndpointTags(Maps.newConcurrentMap());
    return registryConfig;
  }

  /**
   * Synchronized, so concurrent registrations through this registry run one at a time.
   */
  public synchronized void doRegister(URL url) {
    ServiceInstance instance = new ServiceInstance(toServiceId(url), url.getHost(),
        Integer.valueOf(url.getPort()));
    TsfContext.putLocalIp(url.getHost());

    Service service = buildService(url);
    try {
      TsfDubboTracerManager.getTsfDubboTracer(service.getName());
    } catch (Exception e) {
      logger.warn("[AtomDubboRegistry] doRegister, trace init error ", e);
    }
    // The context is initialised with this service's name and port before the instance metadata is
    // built and the instance is registered.
    TsfContext.init(service.getName(), url.getPort());

    instance.setService(service);
    Map<String, String> registerMetadataMap = TsfRegistry
        .getRegisterMetadataMap();
    try {
      // The Swagger API description is stored under TSF_API_METAS. If building it fails,
      // registration goes on without it.
      registerMetadataMap.put("TSF_API_METAS",
          SwaggerUtils.buildSwagger(url, toServiceName(url)));
    } catch (Exception e) {
      logger.warn("FAILED to register API methods", e);
    }
    instance.setAllMetadata(registerMetadataMap);
    instance.setMetadata("protocol", "dubbo");
    // Without a token, the full URL is stored in the pieces returned by
    // CommonUtils.getStrList(url, 500). If that returns three pieces, TSF_DUBBO_URL_SPLITS_SIZE is
    // "3" and the pieces go under TSF_DUBBO_URL0, TSF_DUBBO_URL1 and TSF_DUBBO_URL2. With a token,
    // the whole URL goes under TSF_DUBBO_URL.
    if (com.alibaba.dubbo.common.utils.StringUtils.isEmpty(TsfContext.getToken())) {
      List<String> splits = CommonUtils.getStrList(url.toFullString(), 500);
      instance.setMetadata(AtomDubboConstant.DUBBO_URL_KEY_SPLITS_SIZE, "" + splits.size());
      for (int i = 0; i < splits.size(); i++) {
        instance.setMetadata(AtomDubboConstant.DUBBO_URL_KEY + i, splits.get(i));
      }
    } else {
      instance.setMetadata(AtomDubboConstant.DUBBO_URL_KEY, url.toFullString());
    }
    instance.setTags(registryConfig.getEndpointTags());

    // A registry failure is rethrown as a RuntimeException, so the governance subscriptions below
    // run only after a successful register.
    try {
      serviceRegistry.register(instance);
    } catch (Exception e) {
      throw new RuntimeException("Catch exception when register to registry: " + registryConfig, e);
    }
    // Subscribes the auth, circuit breaker, rate limiter, lane, namespace route and load-balance
    // affinity configs, and gives the service's rate limiter the same instance id as the
    // registered instance.
    TsfAuthHandler.subscribeAuthConfig(service);
    TsfCircuitBreakerHandler.subscribeCircuitBreakerConfig(service);
    TsfRateLimiterHandler.subscribeRateLimiterConfig(service);
    ((TsfRateLimiter) RateLimiterManager.getRateLimiter(service)).setInsId(toServiceId(url));
    TsfLaneHandler.subscribeLaneConfig();
    TsfLaneHandler.subscribeLaneRuleConfig();
    TsfRouterHandler.subscribeNamespaceRouteConfig(service.getNamespace());
    TsfLoadBalancerHandler.subscribeLoadBalanceAffinityConfig(service);
  }

  private String toServiceId(URL url) {
    // With insId ins-1 and service name S this gives dubbo-ins-1-S. doUnregister builds the same
    // id, so it targets the instance that doRegister created.
    return DUBBO_SERVICEID_PREFIX + registryConfig.getInsId() + CONSUL_NAME_SEPARATOR + toServiceName(url);
  }

  /**
   * Builds minimal OpenAPI JSON in which each method name becomes a path whose post operation has
   * only a 200 response, described as OK, with an empty schema. A repeated name replaces the
   * earlier path.
   */
  public String buildApiJson(String[] methods) {
    OpenApiEntity entity = new OpenApiEntity();
    for (String method : methods) {
      OpenApiPath path = new OpenApiPath();
      entity.paths.put(method, path);
      @SuppressWarnings("rawtypes")
      Map schemas = new HashMap();
      @SuppressWarnings("rawtypes")
      Map codeMap = new HashMap();
      codeMap.put("description", "OK");
      codeMap.put("schema", schemas);
      OpenApiResponse response = new OpenApiResponse();

      response.responses.put("200", codeMap);
      path.post.put("responses", response.responses);
    }
    return new Gson().toJson(entity);
  }

  @Override
  public void unregister(URL url) {
    // Mirrors register: consumer URLs are skipped, and provider hosts are made valid and local
    // before the base class calls doUnregister.
    if (isConsumerSide(url)) {
      return;
    }
    super.unregister(toValidLocalURL(url));
  }

  public void doUnregister(URL url) {
    // Uses the same instance id, host and port as doRegister. The metadata comes from
    // registryConfig's endpoint metadata, without the URL entries that doRegister adds.
    ServiceInstance instance = new ServiceInstance(toServiceId(url), url.getHost(),
        Integer.valueOf(url.getPort()));
    Service service = buildService(url);
    instance.setService(service);
    instance.setAllMetadata(registryConfig.getEndpointMetadata());
    instance.setMetadata("protocol", "dubbo");
    instance.setTags(registryConfig.getEndpointTags());
    try {
      serviceRegistry.deregister(instance);
    } catch (Exception e) {
      throw new RuntimeException("Catch exception when register to registry: " + registryConfig, e);
    }
  }

  @Override
  public void subscribe(URL url, NotifyListener listener) {
    // Provider-side URLs are not subscribed; only consumers look up instances.
    if (isProviderSide(url)) {
      return;
    }
    super.subscribe(url, listener);
  }

  public void doSubscribe(URL url, NotifyListener listener) {
    Service targetService = buildService(url);
    // The discovery client subscribes to each target service once, but every call adds a new
    // listener.
    if (!serviceDiscoveryClient.isSubscribed(targetService)) {
      serviceDiscoveryClient.subscribe(targetService);
    }
    serviceDiscoveryClient.addNotifyListener(new ConsulServiceNotifyListener(this, targetService, url, listener));
    // The current instances are converted and pushed to the listener at once, so the consumer gets
    // a provider list before any change notification arrives.
    List<ServiceInstance> instances = serviceDiscoveryClient.getInstances(targetService);
    List<URL> urls = convert(instances, url);
    this.notify(url, listener, urls);
  }

  /**
   * 转换为有效服务方URL
   *
   * @param services    服务实例
   * @param consumerURL 调用方
   * @return List<URL>
   */
  public List<URL> convert(List<ServiceInstance> services, URL consumerURL) {
    // Reads back the layout doRegister wrote. The token check has to agree with the one used at
    // registration, or the expected keys are absent.
    if (com.alibaba.dubbo.common.utils.StringUtils.isEmpty(TsfContext.getToken())) {
      // Each instance becomes one URL, and only the URLs that UrlUtils.isMatch accepts against the
      // consumer URL are kept.
      return services.stream().map(s -> {
        Map<String, String> metas = s.getAllMetadata();
        int size = Integer.valueOf(metas.remove(AtomDubboConstant.DUBBO_URL_KEY_SPLITS_SIZE));
        String fullUrl = "";
        for (int i = 0; i < size; i++) {
          fullUrl += metas.remove(AtomDubboConstant.DUBBO_URL_KEY + i);
        }
        for (Map.Entry<String, String> entry : metas.entrySet()) {
          if (com.alibaba.dubbo.common.utils.StringUtils.isNotEmpty(entry.getKey())
              && com.alibaba.dubbo.common.utils.StringUtils.isNotEmpty(entry.getValue())) {
            fullUrl += "&" + entry.getKey() + "=" + entry.getValue();
          }
        }

        URL url = URL.valueOf(fullUrl);
        // When the send.reconnect parameter is missing, it is appended as true and the URL is
        // parsed again.
        if (com.alibaba.dubbo.common.utils.StringUtils.isEmpty(url.getParameter("send.reconnect"))) {
          fullUrl += "&send.reconnect=true";
          url = URL.valueOf(fullUrl);
        }
        if (logger.isDebugEnabled()) {
          logger.debug("service:" + s + ", url:" + url);
        }
        // A URL that parses without a protocol falls back to dubbo.
        if (com.alibaba.dubbo.common.utils.StringUtils.isEmpty(url.getProtocol())) {
          url = url.setProtocol("dubbo");
          if (logger.isDebugEnabled()) {
            logger.debug("protocol is empty, set dubbo default:" + url);
          }
        }
        return url;
      }).filter(url -> UrlUtils.isMatch(consumerURL, url)).collect(Collectors.toList());
    }
    return services.stream().map(s -> {
      // With a token, the whole URL is read from TSF_DUBBO_URL, starting from an empty string if
      // it is absent. Every metadata entry whose key and value are both non-empty is then appended
      // as a parameter.
      String fullUrl = s.getAllMetadata().get(AtomDubboConstant.DUBBO_URL_KEY);
      if (fullUrl == null) {
        fullUrl = "";
      }
      Map<String, String> metas = s.getAllMetadata();
      for (Map.Entry<String, String> entry : metas.entrySet()) {
        if (com.alibaba.dubbo.common.utils.StringUtils.isNotEmpty(entry.getKey())
            && com.alibaba.dubbo.common.utils.StringUtils.isNotEmpty(entry.getValue())) {
          fullUrl += "&" + entry.getKey() + "=" + entry.getValue();
        }
      }

      URL url = URL.valueOf(fullUrl);
      // The host and port of the discovered instance replace those written in the stored URL.
      url = url.setHost(s.getHost());
      url = url.setPort(s.getPort());
      if (logger.isDebugEnabled()) {
        logger.debug("service:" + s + ", url:" + url);
      }
      if (com.alibaba.dubbo.common.utils.StringUtils.isEmpty(url.getProtocol())) {
        url = url.setProtocol("dubbo");
        if (logger.isDebugEnabled()) {
          logger.debug("protocol is empty, set dubbo default:" + url);
        }
      }
      return url;
    }).filter(url -> UrlUtils.isMatch(consumerURL, url)).collect(Collectors.toList());
  }

  @Override
  public void unsubscribe(URL url, NotifyListener listener) {
    if (isProviderSide(url)) {
      return;
    }
    super.unsubscribe(url, listener);
  }

  public void doUnsubscribe(URL url, NotifyListener listener) {
    // A new listener wrapper is built from the same service, URL and listener. It is removed only
    // if the discovery client matches it to the wrapper added in doSubscribe.
    serviceDiscoveryClient.removeNotifyListener(new ConsulServiceNotifyListener(this, buildService(url), url, listener));
  }

  @Override
  public boolean isAvailable() {
    // Always reports available, whatever the state of the registry connection.
    return true;
  }

  @Override
  public void destroy() {
    super.destroy();
  }


  private URL toValidLocalURL(URL url) {
    String validHost = CommonUtils.getValidLocalHost(url.getHost());
    logger.info("valid host: " + validHost);
    return url.setHost(validHost);
  }

  private boolean isConsumerSide(URL url) {
    return url.getProtocol().equals("consumer");
  }

  private boolean isProviderSide(URL url) {
    // subscribe and unsubscribe use this to skip URLs whose protocol is exactly provider.
    return url.getProtocol().equals("provider");
  }
}
