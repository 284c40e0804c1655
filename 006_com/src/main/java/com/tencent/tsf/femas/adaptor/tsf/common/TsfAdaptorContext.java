/*
 * Keeps a per-thread TSF context on top of Context and carries user tags, system tags, upstream
 * tags, metadata and unit-routing data in request headers. initConfig reads the process-wide
 * settings from FemasConfig once, into SYSTEM_TAGS, the shared Metadata, the registry map and the
 * token. On the outgoing side, getRequestMetaSerializeTags turns the current state into the
 * TSF-Tags, TSF-System-Tags, TSF-Metadata and TSF-Unit header values. On the incoming side,
 * getSerializeTagsFromRequestMeta parses the same headers, keeps every upstream tag under the
 * upstream keys and promotes only transitive ones to the current tags. Lane tags never enter the
 * per-thread map; they go through TsfLaneIdHolder and are re-added when tags are read.
 * getCopyRpcContext and restoreRpcContext snapshot this thread's map together with the parent's
 * state into a TsfRpcInfo, and write such a snapshot back.
 */
package com.tencent.tsf.femas.adaptor.tsf.common;

import com.tencent.cloud.tsf.lane.service.TsfLaneIdHolder;
import com.tencent.tsf.femas.adaptor.tsf.entity.Metadata;
import com.tencent.tsf.femas.adaptor.tsf.util.TagUtils;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;
import com.tencent.tsf.femas.common.util.AddressUtils;
import com.tencent.tsf.femas.common.util.CollectionUtil;
import com.tencent.tsf.femas.common.util.StringUtils;
import com.tencent.tsf.femas.config.FemasConfig;
import com.tencent.tsf.unit.core.TencentUnitContext;
import com.tencent.tsf.unit.core.TencentUnitManager;
import com.tencent.tsf.unit.core.model.UnitTagPosition;
import com.tencent.tsf.util.TsfCommonUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.exception.TsfContextException;
import org.springframework.tsf.core.util.JacksonSerializer;

/**
 * 上下文类
 * 用于在一次请求的头信息中，将相关信息透传到下游，包括 单元化上下文，tsf元数据，染色标签等
 */
public class TsfAdaptorContext extends Context {

  /**
   * 注册中心类型
   */
  public static final String REGISTRY_TYPE = "tsf-consul";

  /**
   * tsf透传用户标签的 HTTP Header 前缀
   */
  public static final String TSF_TAG_PLUGIN_HEADER_PREFIX = "tsf-ut-";

  /**
   * 客户自身透传标签
   */
  public static final String USER_TAGS_KEY = "tsf-tags";

  /**
   * 上游传递过来的标签，可用于该服务内部获取上游传递过来的标签
   */
  public static final String UPSTREAM_TAGS_KEY = "tsf-upstream-tags";

  /**
   * tsf元数据
   */
  public static final String METADATA_KEY = "tsf-metadata";

  /**
   * 上游传递过来的元数据
   */
  public static final String UPSTREAM_METADATA_KEY = "tsf-upstream-metadata";

  /**
   * 单元化的目标服务
   */
  public static final String UNIT_DEST_SERVICE_NAME = "tsf-unit-dest-service-name";
  /**
   * 单元化的目标命名空间Id
   */
  public static final String UNIT_DEST_NAMESPACE_ID = "tsf-unit-dest-namespace-id";

  /**
   * 单元化的目标命名空间Name
   */
  public static final String UNIT_DEST_NAMESPACE_NAME = "tsf-unit-dest-namespace-name";

  /**
   * 单元化签名
   */
  public static final String UNIT_SIGN = "tsf-unit-sign";

  /**
   * 单元化签名随机数
   */
  public static final String UNIT_NONCE = "tsf-unit-nonce";

  /**
   * 透传URL
   */
  public static final String TRANSFER_URL_KEY = "tsf-transfer-url";

  /**
   * 透传服务名
   */
  public static final String TRANSFER_SERVICE_NAME = "tsf-transfer-service-name";

  /**
   * tsf系统标签
   */
  public static final String SYSTEM_TAGS_KEY = "tsf-system-tags";

  /**
   * 上游传递过来的系统标签
   */
  public static final String UPSTREAM_SYSTEM_TAGS_KEY = "tsf-upstream-system-tags";

  /**
   * 泳道系统标签
   */
  public static final String TSF_SYSTEM_TAG_LANE = "lane";

  /**
   * 单元化相关的系统标签
   */
  public static final String TSF_SYSTEM_TAG_UNIT = "tsf-unit";
  private static final Logger logger = LoggerFactory.getLogger(TsfAdaptorContext.class);

  /**
   * 列表类型的标签key，复制上下文时逐个复制标签
   */
  private static final Set<String> LIST_TYPE_TAGS_KEY = new HashSet<>(
      Arrays.asList(USER_TAGS_KEY, SYSTEM_TAGS_KEY, UPSTREAM_TAGS_KEY, UPSTREAM_SYSTEM_TAGS_KEY));

  /**
   * Map类型的标签key，复制上下文时复制整个Map
   */
  private static final Set<String> MAP_TYPE_TAGS_KEY = new HashSet<>(Arrays.asList(TSF_SYSTEM_TAG_UNIT));
  /**
   * Filled by initConfig with registryHost, registryPort, registryType and, when a token is
   * configured, consulAccessToken; getRegistryConfigMap hands out this same public, mutable
   * instance.
   */
  public static Map<String, String> REGISTRY_CONFIG_MAP = new ConcurrentHashMap<>();
  /**
   * Assigned only by initConfig when tsf_token is non-empty, so getToken returns null until then
   * or when no token is configured.
   */
  private static String TOKEN;
  /**
   * Fallback service name cached by getServiceName; it is volatile so the unsynchronized first
   * check in the double-checked lookup sees a fully published value.
   */
  private static volatile String SERVICE_NAME;

  /**
   * serviceName -> instanceId 的映射
   */
  private static Map<String, String> serviceInstanceIdMap = new ConcurrentHashMap<>();
  /**
   * One instance shared by all threads, filled by initConfig and the init methods; outgoing calls
   * serialize a per-call copy of it rather than this object.
   */
  private static Metadata tsfMetadata = new Metadata();
  // 避免初始化重入
  private static volatile boolean doneInitConfig = false;
  // tsf的自定义上下文，内含用户自身Tag、TSF 系统标签、Metadata 等信息
  private ThreadLocal<HashMap<String, Object>> tsfContextMap = new ThreadLocal<HashMap<String, Object>>() {
    // Each thread lazily gets its own map, so tags set while handling one request are invisible to
    // other threads unless copied via getCopyRpcContext.
    @Override
    protected HashMap<String, Object> initialValue() {
      // Capacity 16 with load factor 0.5 gives a resize threshold of 8, so the map grows once it
      // holds more than 8 entries.
      return new HashMap<>(16, 0.5f);
    }
  };

  /**
   * 从配置中读取tsf的运行信息
   */
  public static void initConfig() {
    // The flag is set before any property is read, so a repeated or nested call returns at once
    // and the tags and RPC keys below are added only on the first call.
    if (doneInitConfig) {
      return;
    }
    doneInitConfig = true;

    // 初始化TSF系统标签（作为默认值）
    String zone = FemasConfig.getProperty("tsf_zone");
    if (!StringUtils.isEmpty(zone)) {
      SYSTEM_TAGS.put("zone", zone);
    }
    String instanceId = FemasConfig.getProperty("tsf_instance_id");
    if (!StringUtils.isEmpty(instanceId)) {
      SYSTEM_TAGS.put("instance.id", instanceId);
      tsfMetadata.setInstanceId(instanceId);
    }
    String namespace = FemasConfig.getProperty("tsf_namespace_id");
    if (!StringUtils.isEmpty(namespace)) {
      SYSTEM_TAGS.put("namespace.id", namespace);
      tsfMetadata.setNamespaceId(namespace);
    }
    String applicationId = FemasConfig.getProperty("tsf_application_id");
    if (!StringUtils.isEmpty(applicationId)) {
      SYSTEM_TAGS.put("application.id", applicationId);
      tsfMetadata.setApplicationId(applicationId);
    }
    String applicationVersion = FemasConfig.getProperty("tsf_prog_version");
    if (!StringUtils.isEmpty(applicationVersion)) {
      SYSTEM_TAGS.put("application.version", applicationVersion);
      tsfMetadata.setApplicationVersion(applicationVersion);
    }
    String appId = FemasConfig.getProperty("tsf_app_id");
    if (!StringUtils.isEmpty(appId)) {
      SYSTEM_TAGS.put("app.id", appId);
    }
    String region = FemasConfig.getProperty("tsf_region");
    if (!StringUtils.isEmpty(region)) {
      SYSTEM_TAGS.put("region", region);
    }
    String group = FemasConfig.getProperty("tsf_group_id");
    if (!StringUtils.isEmpty(group)) {
      SYSTEM_TAGS.put("group.id", group);
      // Joins the namespace read above and the group with a slash, e.g. namespace "ns-a" and group
      // "grp-1" give "ns-a/grp-1".
      SYSTEM_TAGS.put("source.namespace.group.id", namespace + "/" + group);
      tsfMetadata.setGroupId(group);
    }
    String clusterId = FemasConfig.getProperty("tsf_cluster_id");
    if (!StringUtils.isEmpty(clusterId)) {
      SYSTEM_TAGS.put("cluster.id", clusterId);
      tsfMetadata.setClusterId(clusterId);
    }
    String ip = FemasConfig.getProperty("tsf_local_ip");
    // When tsf_local_ip is not set the detected local host address is used; if that is empty too,
    // neither connection.ip nor the metadata IP is set.
    if (StringUtils.isEmpty(ip)) {
      ip = AddressUtils.getValidLocalHost();
    }
    if (!StringUtils.isEmpty(ip)) {
      SYSTEM_TAGS.put("connection.ip", ip);
      tsfMetadata.setLocalIp(ip);
    }
    String port = FemasConfig.getProperty("tsf_local_port");
    if (!StringUtils.isEmpty(port)) {
      SYSTEM_TAGS.put("connection.port", port);
    }

    // 初始化TSF的注册中心信息
    String consulHost = (String) FemasConfig.getProperty("tsf_consul_ip", "localhost");
    REGISTRY_CONFIG_MAP.put("registryHost", consulHost);
    // The (Object) cast selects String.valueOf(Object), so whatever type the property lookup
    // returns is turned into text for the string-valued map.
    String consulPort = String
        .valueOf((Object) FemasConfig.getProperty("tsf_consul_port", "8500"));
    REGISTRY_CONFIG_MAP.put("registryPort", consulPort);
    String registerType = String
        .valueOf((Object) FemasConfig.getProperty("femas_registry_type", "consul"));
    REGISTRY_CONFIG_MAP.put("registryType", registerType);
    String token = FemasConfig.getProperty("tsf_token");
    if (!StringUtils.isEmpty(token)) {
      REGISTRY_CONFIG_MAP.put("consulAccessToken", token);
      TOKEN = token;
      tsfMetadata.setToken(token);
    }

    // 追加RPC精简序列化头
    RPC_INFO_SERIALIZE_TAGS.add("interface");
    RPC_INFO_SERIALIZE_TAGS.add("lane.id");
    RPC_INFO_SERIALIZE_TAGS.add("grpc-trace-bin");
    RPC_INFO_SERIALIZE_TAGS.add("grpc-tags-bin");
  }

  public static void init() {
  }

  /**
   * Only the connection.ip system tag changes here; the shared metadata keeps the IP chosen in
   * initConfig.
   */
  public static void putLocalIp(String localIp) {
    putSystemTag("connection.ip", localIp);
  }

  /**
   * Resolution order: a per-call name put into rpc info by putCurrentServiceName, then the cached
   * SERVICE_NAME, then the service.name system tag, and finally a generated "tsf_mock_service_"
   * plus random UUID, which is also stored as the system tag.
   */
  public static String getServiceName() {
    String currentServiceName = getRpcInfo().get("tsf.multi.service.name");
    if (StringUtils.isNotEmpty(currentServiceName)) {
      return currentServiceName;
    }
    // Double-checked locking: the lock is taken only while no name is cached, and the second check
    // keeps two threads from generating different mock names.
    if (StringUtils.isEmpty(SERVICE_NAME)) {
      // 双重检查，避免并发时重复生成服务名
      synchronized (TsfAdaptorContext.class) {
        if (StringUtils.isEmpty(SERVICE_NAME)) {
          String serviceName = getSystemTag("service.name");
          serviceName = StringUtils.isEmpty(serviceName) ? "tsf_mock_service_" + UUID.randomUUID() : serviceName;
          putSystemTag("service.name", serviceName);
          SERVICE_NAME = serviceName;
        }
      }
    }
    return SERVICE_NAME;
  }

  public static Metadata getTsfMetadata() {
    return tsfMetadata;
  }

  /**
   * 验证tag的key和val是否合法
   */
  private static void validateTag(String key, String value) {
    // Limits are counted in UTF-8 bytes, not characters: a key of 11 Chinese characters is 33
    // bytes and exceeds the 32-byte key limit even though it is only 11 chars long.
    int keyLength = key.getBytes(StandardCharsets.UTF_8).length;
    int valueLength = value.getBytes(StandardCharsets.UTF_8).length;
    if (keyLength > Limit.MAX_KEY_LENGTH) {
      throw new TsfContextException("Key \"{}\" length (after UTF-8 encoding) exceeding limit ({})", key,
          Limit.MAX_KEY_LENGTH);
    }
    if (valueLength > Limit.MAX_VALUE_LENGTH) {
      throw new TsfContextException("Value \"{}\" length (after UTF-8 encoding) exceeding limit ({})", value,
          Limit.MAX_VALUE_LENGTH);
    }
  }

  /**
   * Backed by a concurrent map, so lookups from request threads need no locking; a second call for
   * the same service name replaces the earlier instance id.
   */
  public static void setServiceInstanceId(String serviceName, String instanceId) {
    logger.info("[setServiceInstanceId] serviceName:{}, instanceId:{}", serviceName, instanceId);
    serviceInstanceIdMap.put(serviceName, instanceId);
  }

  public static String getInstanceId(String serviceName) {
    return serviceInstanceIdMap.get(serviceName);
  }

  /**
   * Loads the static config first, then sets the service name only if no service.name system tag
   * exists yet, so the first non-empty name wins; the port is stringified, so a null port becomes
   * "null".
   */
  public void init(String serviceName, Integer port) {
    initConfig();
    // The namespace-qualified name is added only when namespace.id was configured, e.g.
    // "ns-a/order-service".
    if (!StringUtils.isEmpty(serviceName) && StringUtils.isEmpty(getSystemTag("service.name"))) {
      putSystemTag("service.name", serviceName);
      tsfMetadata.setServiceName(serviceName);
      String namespace = SYSTEM_TAGS.get("namespace.id");
      if (StringUtils.isNotEmpty(namespace)) {
        putSystemTag("source.namespace.service.name", namespace + "/" + serviceName);
      }
      // 更新本地端口
      putSystemTag("connection.port", String.valueOf(port));
    }
  }

  /**
   * Unlike the two-argument init, this one skips initConfig and overwrites the name and port
   * whenever primary is true and the name is non-empty, without adding the namespace-qualified
   * tag.
   */
  public void init(String serviceName, Integer port, boolean primary) {
    if (!StringUtils.isEmpty(serviceName) && primary) {
      putSystemTag("service.name", serviceName);
      tsfMetadata.setServiceName(serviceName);
      putSystemTag("connection.port", String.valueOf(port));
    }
  }

  @Override
  public String getToken() {
    return TOKEN;
  }

  /**
   * Both keys go into the per-call rpc info; getServiceName checks the multi-service key first, so
   * this name takes precedence over the process-wide one.
   */
  public void putCurrentServiceName(String currentServiceName) {
    getRpcInfo().put("tsf.multi.service.name", currentServiceName);
    getRpcInfo().put("service.name", currentServiceName);
  }

  /**
   * Prefers the multi-service source name and falls back to source.service.name; returns null when
   * neither is present.
   */
  public String getSourceServiceName() {
    String sourceServiceName = getRpcInfo().get("source.tsf.multi.service.name");
    if (StringUtils.isNotEmpty(sourceServiceName)) {
      return sourceServiceName;
    }
    sourceServiceName = getRpcInfo().get("source.service.name");
    return sourceServiceName;
  }

  public String getServiceNameFromContext() {
    return getServiceName();
  }

  @Override
  public Map<String, String> getRegistryConfigMap() {
    return REGISTRY_CONFIG_MAP;
  }

  /**
   * Merges tagMap into the current user tags. A new tag with no equal (by Tag.equals) in the old
   * list is appended. For an equal one, the value is copied onto the matching existing Tag
   * objects; the list copies share those objects with the stored list. newTagList is only checked
   * for emptiness and shown in the error message.
   */
  public void putTags(Map<String, String> tagMap, Tag.ControlFlag... flags) {
    List<Tag> oldTagList = getTsfUserTags();
    List<Tag> mixTagList = new ArrayList<>(oldTagList);
    List<Tag> newTagList = new ArrayList<>(oldTagList);
    for (Map.Entry<String, String> entry : tagMap.entrySet()) {
      validateTag(entry.getKey(), entry.getValue());
      Tag tag = new Tag(entry.getKey(), entry.getValue(), flags);
      newTagList.add(tag);
      if (!oldTagList.contains(tag)) {
        mixTagList.add(tag);
        continue;
      }
      mixTagList.forEach(oldTag -> {
        if (oldTag.equals(tag)) {
          oldTag.setValue(tag.getValue());
        }
      });
    }
    // newTagList holds the old tags plus the new ones, so this returns early only when both the
    // stored list and tagMap are empty.
    if (CollectionUtil.isEmpty(newTagList)) {
      return;
    }
    // The merged count is checked against 16: e.g. 15 stored tags plus 2 new distinct ones give 17
    // and throw, and the merged list is then not stored.
    if (mixTagList.size() > Limit.MAX_TAG_NUM) {
      throw new TsfContextException("Tag num {1} exceeding limit ({2}), merged tags {3}, new tags {4}",
          mixTagList.size(), Limit.MAX_TAG_NUM, mixTagList.toArray(), newTagList.toArray());
    }
    tsfContextMap.get().put(USER_TAGS_KEY, mixTagList);
  }

  public void putTags(Map<String, String> tagMap) {
    // The cast tells the compiler the null is the whole flags array, not a single null element.
    this.putTags(tagMap, (Tag.ControlFlag[]) null);
  }

  /**
   * Returns the stored list itself when present, so callers that mutate it change the context;
   * when absent, a fresh empty list is returned and not stored.
   */
  public List<Tag> getTsfUserTags() {
    Object tags = tsfContextMap.get().get(USER_TAGS_KEY);
    return null == tags ? new ArrayList<>() : (List<Tag>) tags;
  }

  public void setTsfUserTags(List<Tag> tags) {
    tsfContextMap.get().put(USER_TAGS_KEY, tags);
  }

  /**
   * Builds a new list on each call: the lane id from TsfLaneIdHolder comes first as a transitive
   * lane tag, followed by the non-lane system tags kept in the map.
   */
  public List<Tag> getTsfSystemTags() {
    List<Tag> result = new ArrayList<>();
    String laneId = TsfLaneIdHolder.getLaneId();
    if (StringUtils.isNotEmpty(laneId)) {
      Tag laneTag = new Tag(TSF_SYSTEM_TAG_LANE, laneId, Tag.ControlFlag.TRANSITIVE);
      result.add(laneTag);
    }
    Object tags = tsfContextMap.get().get(SYSTEM_TAGS_KEY);
    if (tags != null) {
      result.addAll((List<Tag>) tags);
    }
    return result;
  }

  /**
   * Lane tags are sent to TsfLaneIdHolder and kept out of the map, so getTsfSystemTags does not
   * return them twice; with several lane tags the last one sets the lane id. The argument must not
   * be null.
   */
  public void setTsfSystemTags(List<Tag> tags) {
    // lane系统单独处理
    List<Tag> temp = new ArrayList<>(tags.size());
    for (Tag tag : tags) {
      if (TSF_SYSTEM_TAG_LANE.equals(tag.getKey())) {
        TsfLaneIdHolder.setLaneId(tag.getValue());
      } else {
        temp.add(tag);
      }
    }
    tsfContextMap.get().put(SYSTEM_TAGS_KEY, temp);
  }

  @Override
  public Map<String, String> getRequestMetaSerializeTags() {
    // Header names produced here are the ones getSerializeTagsFromRequestMeta reads back; user and
    // system tag headers are omitted when their lists are empty, while TSF-Metadata is always
    // written.
    Map<String, String> allHeadersTags = new HashMap<>();
    List<Tag> tsfUserTags = getTsfUserTags();
    if (CollectionUtil.isNotEmpty(tsfUserTags)) {
      String encodedTagList = TagUtils.serializeToJson(tsfUserTags);
      allHeadersTags.put("TSF-Tags", encodedTagList);
    }

    List<Tag> tsfSystemTags = getTsfSystemTags();
    if (CollectionUtil.isNotEmpty(tsfSystemTags)) {
      String encodedTagList = TagUtils.serializeToJson(tsfSystemTags);
      allHeadersTags.put("TSF-System-Tags", encodedTagList);
    }

    // 设置TSF-Metadata的当前服务名和下游服务名
    Metadata metadata = new Metadata(tsfMetadata);
    // Metadata is copied for each call, so the shared instance keeps the service name set in init.
    String currentServiceName = Context.getRpcInfo().get("call.current.service.name");
    // The service name is replaced only when the per-call current service name is present and
    // differs; the downstream name is always assigned, and becomes null when rpc info has none.
    if (currentServiceName != null && !currentServiceName.equals(metadata.getServiceName())) {
      metadata.setServiceName(currentServiceName);  // 设置当前服务名
    }
    metadata.setDownstreamServiceName(Context.getRpcInfo().get("call.downstream.service.name"));
    String encodedMetadata = TagUtils.serializeToJson(metadata);
    allHeadersTags.put("TSF-Metadata", encodedMetadata);

    // 透传单元化
    TencentUnitContext.UnitCompositeContextMap unitCompositeContextMap = TencentUnitContext.getCompositeContextMap();
    // 如果缓存的系统标签有值
    if (!CollectionUtil.isEmpty(unitCompositeContextMap.getSystemContext())) {
      // Unit context is sent only when its system part is non-empty, serialized as JSON under
      // TSF-Unit.
      allHeadersTags.put("TSF-Unit", JacksonSerializer.serializer.serialize(unitCompositeContextMap.getSystemContext()));
    }
    return allHeadersTags;
  }

  /**
   * Parses incoming headers in this order: user tags, system tags, prefixed plugin headers,
   * metadata, and unit data. User tags and system tags are each first stored complete as upstream
   * tags, and then filtered down to the transitive tags.
   */
  public void getSerializeTagsFromRequestMeta(AbstractRequestMetaUtils headerUtils) {

    // 用户标签获取，上游标签全部放入getTsfUpstreamTags()
    String userTagEncoded = headerUtils.getRequestMeta("TSF-Tags");
    List<Tag> transitiveUserTags = new ArrayList<>();
    if (StringUtils.hasLength(userTagEncoded)) {
      List<Tag> tagList = TagUtils.deserializeTagList(userTagEncoded);
      setTsfUpstreamTags(tagList);
      // 上游所有透传标签放入当前上下文
      for (Tag tag : tagList) {
        // Only tags flagged TRANSITIVE become this service's own user tags and travel on to the
        // next hop.
        if (tag.getFlags().contains(Tag.ControlFlag.TRANSITIVE)) {
          transitiveUserTags.add(tag);
        }
      }
    }

    // 系统标签获取，上游标签全部放入getTsfUpstreamSystemTags()，泳道以外的透传标签放入当前上下文
    String sysTagEncoded = headerUtils.getRequestMeta("TSF-System-Tags");
    // When the header is absent, neither the upstream nor the current system tags are touched.
    // When present, lane tags are excluded here because setTsfUpstreamSystemTags has already
    // routed the lane id to TsfLaneIdHolder.
    if (StringUtils.hasLength(sysTagEncoded)) {
      List<Tag> tagList = TagUtils.deserializeTagList(sysTagEncoded);
      setTsfUpstreamSystemTags(tagList);
      List<Tag> transitiveTags = new ArrayList<>();
      for (Tag tag : tagList) {
        if (tag.getFlags().contains(Tag.ControlFlag.TRANSITIVE) && !TSF_SYSTEM_TAG_LANE.equals(tag.getKey())) {
          transitiveTags.add(tag);
        }
      }
      // 仅仅透传标签会被transfer到下游，非透传标签不会透传
      setTsfSystemTags(transitiveTags);
    }

    Map<String, String> femasTagHeaders = headerUtils.getPrefixRequestMetas(TSF_TAG_PLUGIN_HEADER_PREFIX);
    if (logger.isDebugEnabled()) {
      logger.debug("get tsfTagHeaders:{}", femasTagHeaders);
    }
    // Each prefixed header becomes a user tag named after the text past the prefix, with no flags,
    // e.g. header "tsf-ut-color" with value "red" gives tag color=red.
    for (Map.Entry<String, String> headers : femasTagHeaders.entrySet()) {
      transitiveUserTags
          .add(new Tag(headers.getKey().substring(TSF_TAG_PLUGIN_HEADER_PREFIX.length()), headers.getValue()));
    }

    // Always called, so current user tags are replaced even when no tag headers arrived; they
    // become an empty list in that case.
    setTsfUserTags(transitiveUserTags);

    String metadataEncoded = headerUtils.getRequestMeta("TSF-Metadata");
    if (StringUtils.hasLength(metadataEncoded)) {
      logger.debug("getRequestMeta return metadataEncoded:{}", metadataEncoded);
      // Upstream metadata fills the source tags describing the caller; its downstream service
      // name, when set, becomes this call's service.name in rpc info.
      Metadata metadata = TagUtils.deserializeMetadata(metadataEncoded);
      Context.putSourceTag("instance.id", metadata.getInstanceId());
      Context.putSourceTag("application.id", metadata.getApplicationId());
      Context.putSourceTag("group.id", metadata.getGroupId());
      Context.putSourceTag("connection.ip", metadata.getLocalIp());
      Context.putSourceTag("namespace.id", metadata.getNamespaceId());
      Context.putSourceTag("application.version", metadata.getApplicationVersion());
      Context.putSourceTag("service.name", metadata.getServiceName());
      if (StringUtils.isNotEmpty(metadata.getDownstreamServiceName())) {
        Context.getRpcInfo().put("service.name", metadata.getDownstreamServiceName());
      }
    }

    // 解析单元化Tag
    if (TencentUnitManager.isEnable()) {
      // 单元化Header，使用TSF-Unit自定义Header传输，网关不解析
      String unitContextEncoded = headerUtils.getRequestMeta("TSF-Unit");
      // Gateways skip the TSF-Unit header; other services store all its attributes as source tags
      // before choosing which ones to forward.
      if (StringUtils.hasLength(unitContextEncoded) && !TsfCommonUtils.isGateway()) {
        Map<String, String> unitMap = TagUtils.deserializeUnitAttr(unitContextEncoded);
        // 暂存为来源标签
        TencentUnitContext.putSourceTags(unitMap);
        // In pass-through mode the customer identifier, target system and gray info are copied
        // into the unit system context, so they go out again in the TSF-Unit header; otherwise
        // only gray info is copied.
        if (TencentUnitManager.isContextPassingThroughEnabled()) {
          // 透传场景，将单元化上下文的单元属性设置到系统标签中来，作为下一个Hop
          Optional.ofNullable(unitMap.get("CloudSpaceCustomerIdentifier")).ifPresent(value -> TencentUnitContext.putSystemTag("CloudSpaceCustomerIdentifier", value));
          Optional.ofNullable(unitMap.get("CloudSpaceTargetSystem")).ifPresent(value -> TencentUnitContext.putSystemTag("CloudSpaceTargetSystem", value));
          Optional.ofNullable(unitMap.get("CloudSpaceGrayUnitInfo")).ifPresent(value -> TencentUnitContext.putSystemTag("CloudSpaceGrayUnitInfo", value));
        } else {
          // 非透传场景，仅设置灰度属性标签
          Optional.ofNullable(unitMap.get("CloudSpaceGrayUnitInfo")).ifPresent(value -> TencentUnitContext.putSystemTag("CloudSpaceGrayUnitInfo", value));
        }
        if (logger.isDebugEnabled()) {
          logger.debug("[getSerializeTagsFromRequestMeta] unit context:{}", TencentUnitContext.getCompositeContextMap());
        }
      }
      // 灰度用户属性，从本次请求的header中读取
      for (String grayKey : TencentUnitManager.getGrayUnitHeaderKey()) {
        String value = headerUtils.getRequestMeta(grayKey);
        // header上灰度用户属性
        if (StringUtils.isNotEmpty(value)) {
          TencentUnitContext.putGrayUserTag(UnitTagPosition.HEADER.name(), grayKey, value);
        }
      }
    }
  }

  @Override
  public void requestPreprocess(Request request) {
    // do nothing
  }

  /**
   * Clears this thread's TSF map before the parent's state; the lane ids kept in TsfLaneIdHolder
   * are not touched here.
   */
  @Override
  public void reset() {
    tsfContextMap.get().clear();
    super.reset();
  }

  /**
   * Flattens the upstream user tags to key→value; if two tags share a key, the later one in the
   * list wins.
   */
  public Map<String, String> getUpstreamTags() {
    List<Tag> upstreamTags = getTsfUpstreamTags();
    Map<String, String> result = new HashMap<>(upstreamTags.size());
    for (Tag tag : upstreamTags) {
      result.put(tag.getKey(), tag.getValue());
    }
    return result;
  }

  /**
   * Same flattening as getUpstreamTags, but over the current user tags stored under USER_TAGS_KEY.
   */
  public Map<String, String> getCurrentTags() {
    Object upstreamTagsObj = tsfContextMap.get().get(USER_TAGS_KEY);
    List<Tag> upstreamTags = null == upstreamTagsObj ? new ArrayList<>() : (List<Tag>) upstreamTagsObj;
    Map<String, String> result = new HashMap<>(upstreamTags.size());
    for (Tag tag : upstreamTags) {
      result.put(tag.getKey(), tag.getValue());
    }
    return result;
  }

  public List<Tag> getTsfUpstreamTags() {
    Object upstreamTagsObj = tsfContextMap.get().get(UPSTREAM_TAGS_KEY);
    return null == upstreamTagsObj ? new ArrayList<>() : (List<Tag>) upstreamTagsObj;
  }

  public void setTsfUpstreamTags(List<Tag> upstreamTags) {
    tsfContextMap.get().put(UPSTREAM_TAGS_KEY, upstreamTags);
  }

  /**
   * The accessors from here down store plain strings under fixed keys in the per-thread map;
   * getters return null when the key is unset, and reset removes every one of them.
   */
  public String getTransferServiceName() {
    Object obj = tsfContextMap.get().get(TRANSFER_SERVICE_NAME);
    return null == obj ? null : (String) obj;
  }

  public void setTransferServiceName(String transferServiceName) {
    tsfContextMap.get().put(TRANSFER_SERVICE_NAME, transferServiceName);
  }

  public void removeTransferServiceName() {
    tsfContextMap.get().remove(TRANSFER_SERVICE_NAME);
  }

  public void removeTransferUrl() {
    tsfContextMap.get().remove(TRANSFER_URL_KEY);
  }

  public String getTransferUrl() {
    Object obj = tsfContextMap.get().get(TRANSFER_URL_KEY);
    return null == obj ? null : (String) obj;
  }

  public void setTransferUrl(String transferUrl) {
    tsfContextMap.get().put(TRANSFER_URL_KEY, transferUrl);
  }

  /**
   * Mirrors getTsfSystemTags for the upstream side: the upstream lane id from TsfLaneIdHolder is
   * prepended as a transitive lane tag to a new list.
   */
  public List<Tag> getTsfUpstreamSystemTags() {
    List<Tag> result = new ArrayList<>();
    String upstreamLaneId = TsfLaneIdHolder.getUpstreamLaneId();
    if (StringUtils.isNotEmpty(upstreamLaneId)) {
      Tag laneTag = new Tag(TSF_SYSTEM_TAG_LANE, upstreamLaneId, Tag.ControlFlag.TRANSITIVE);
      result.add(laneTag);
    }
    Object tags = tsfContextMap.get().get(UPSTREAM_SYSTEM_TAGS_KEY);
    if (tags != null) {
      result.addAll((List<Tag>) tags);
    }
    return result;
  }

  /**
   * Mirrors setTsfSystemTags: the upstream lane tag goes to TsfLaneIdHolder and only the remaining
   * tags are stored.
   */
  public void setTsfUpstreamSystemTags(List<Tag> upstreamSystemTags) {
    List<Tag> temp = new ArrayList<>(upstreamSystemTags.size());
    // lane系统标签单独处理
    for (Tag tag : upstreamSystemTags) {
      if (TSF_SYSTEM_TAG_LANE.equals(tag.getKey())) {
        TsfLaneIdHolder.setUpstreamLaneId(tag.getValue());
      } else {
        temp.add(tag);
      }
    }
    tsfContextMap.get().put(UPSTREAM_SYSTEM_TAGS_KEY, temp);
  }

  /**
   * The keys used from here down are inline literals, not declared constants, so getCopyRpcContext
   * treats them as other fields and copies their values by reference.
   */
  public String getDownstreamServiceName() {
    Object obj = tsfContextMap.get().get("tsf-downstream-service-name");
    return null == obj ? null : (String) obj;
  }

  public void setDownstreamServiceName(String downstreamServiceName) {
    tsfContextMap.get().put("tsf-downstream-service-name", downstreamServiceName);
  }

  public String getRequestHttpMethod() {
    Object obj = tsfContextMap.get().get("tsf-request-http-method");
    return null == obj ? null : (String) obj;
  }

  public void setRequestHttpMethod(String requestHttpMethod) {
    tsfContextMap.get().put("tsf-request-http-method", requestHttpMethod);
  }

  public String getDownstreamApi() {
    Object obj = tsfContextMap.get().get("tsf-downstream-api");
    return null == obj ? null : (String) obj;
  }

  public void setDownstreamApi(String downstreamApi) {
    tsfContextMap.get().put("tsf-downstream-api", downstreamApi);
  }

  public String getDownstreamNamespaceId() {
    return (String) tsfContextMap.get().get("tsf-downstream-namespace-id");
  }

  public void setDownstreamNamespaceId(String downstreamNamespaceId) {
    tsfContextMap.get().put("tsf-downstream-namespace-id", downstreamNamespaceId);
  }

  public String getDownstreamGroupId() {
    return (String) tsfContextMap.get().get("tsf-downstream-group-id");
  }

  public void setDownstreamGroupId(String downstreamGroupId) {
    tsfContextMap.get().put("tsf-downstream-group-id", downstreamGroupId);
  }

  public String getDownstreamApplicationId() {
    return (String) tsfContextMap.get().get("tsf-downstream-application-id");
  }

  public void setDownstreamApplicationId(String downstreamApplicationId) {
    tsfContextMap.get().put("tsf-downstream-application-id", downstreamApplicationId);
  }

  public String getDestTsfId() {
    return (String) tsfContextMap.get().get("tsf-dest-tsf-id");
  }

  public void setDestTsfId(String destTsfId) {
    tsfContextMap.get().put("tsf-dest-tsf-id", destTsfId);
  }

  public String getDestTsfUnitId() {
    return (String) tsfContextMap.get().get("tsf-dest-tsf-unit-id");
  }

  public void setDestTsfUnitId(String destTsfUnitId) {
    tsfContextMap.get().put("tsf-dest-tsf-unit-id", destTsfUnitId);
  }

  public String getDestTsfUnitType() {
    return (String) tsfContextMap.get().get("tsf-dest-tsf-unit-type");
  }

  public void setDestTsfUnitType(String destTsfUnitType) {
    tsfContextMap.get().put("tsf-dest-tsf-unit-type", destTsfUnitType);
  }

  public String getRatelimitRuleId() {
    return (String) tsfContextMap.get().get("tsf-ratelimit-rule-id");
  }

  public void setRatelimitRuleId(String ratelimitRuleId) {
    tsfContextMap.get().put("tsf-ratelimit-rule-id", ratelimitRuleId);
  }

  @Override
  public Object getCopyRpcContext() {
    // Builds a snapshot of this thread's map. Values under the list-typed keys are rebuilt with
    // the Tag copy constructor, values under the map-typed keys get a new HashMap, and every other
    // value is shared as is. Values under those keys must be List<Tag> and Map<String, String>
    // respectively, or the casts below fail.
    Map<String, Object> currentTsfContextMap = tsfContextMap.get();
    Map<String, Object> copyTsfContextMap = new HashMap<>(currentTsfContextMap.size());
    for (Map.Entry<String, Object> current : currentTsfContextMap.entrySet()) {
      if (LIST_TYPE_TAGS_KEY.contains(current.getKey())) {
        List<Tag> currentTags = (List<Tag>) current.getValue();
        List<Tag> copyTags = new ArrayList<>(currentTags.size());
        for (Tag tag : currentTags) {
          copyTags.add(new Tag(tag));
        }
        copyTsfContextMap.put(current.getKey(), copyTags);
      }
      else if(MAP_TYPE_TAGS_KEY.contains(current.getKey())){
        Map<String, String> currentTags = (Map<String, String>) current.getValue();
        Map<String, String> copyTags = new HashMap<>(currentTags);
        copyTsfContextMap.put(current.getKey(), copyTags);
      }
      else {
        // 其他字段直接引用
        copyTsfContextMap.put(current.getKey(), current.getValue());
      }
    }
    // The parent's copy is kept beside the TSF map so restoreRpcContext can hand it back to
    // Context.restoreRpcContext.
    Object commonCopyRpcInfo = super.getCopyRpcContext();
    return new TsfRpcInfo(copyTsfContextMap, commonCopyRpcInfo);
  }

  @Override
  public void restoreRpcContext(Object rpcContext) {
    // reset runs first so keys missing from the snapshot do not survive from the thread's earlier
    // state; any argument that is not a TsfRpcInfo throws a RuntimeException.
    if (rpcContext instanceof TsfRpcInfo) {
      reset();
      TsfRpcInfo tsfRpcInfo = (TsfRpcInfo) rpcContext;
      for (Map.Entry<String, Object> backEntries : tsfRpcInfo.getTsfContextMap().entrySet()) {
        tsfContextMap.get().put(backEntries.getKey(), backEntries.getValue());
      }
      super.restoreRpcContext(tsfRpcInfo.getCommonRpcInfo());
    } else {
      throw new RuntimeException("restoreRpcContext error, rpcContext type not match");
    }
  }

  /**
   * Caps enforced by putTags and validateTag: at most 16 merged user tags, keys of at most 32
   * UTF-8 bytes and values of at most 128 UTF-8 bytes.
   */
  private static class Limit {

    static final int MAX_TAG_NUM = 16;
    static final int MAX_KEY_LENGTH = 32;
    static final int MAX_VALUE_LENGTH = 128;
  }

}
