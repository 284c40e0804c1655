/*
 * Settings that AtomDubboRegistry uses to build its registry and discovery client and to fill
 * registered instances: protocol, registry parameters, instance metadata and tags, and instance
 * id. Setters return this so calls can be chained.
 */
package com.tencent.tsf.atom.extensions.dubbo.registry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 注册配置
 */
public class RegistryConfig implements Serializable {

  private static final long serialVersionUID = -2921019924557602234L;

  /**
   * Defaults to dubbo; AtomDubboRegistry sets it to consul.
   */
  private String protocol = "dubbo";
  // 注册中心参数，例如：地址
  protected Map<String, String> parameters;
  // 实例的元数据
  protected Map<String, String> endpointMetadata = new HashMap<>();
  // 实例的标签
  protected Map<String, String> endpointTags = new HashMap<>();
  protected String insId;

  public String getInsId() {
    return insId;
  }

  public RegistryConfig setInsId(String insId) {
    this.insId = insId;
    return this;
  }

  /**
   * Entries are copied into the existing map, so repeated calls merge, and later changes to the
   * argument are not seen here.
   */
  public RegistryConfig setEndpointTags(Map<String, String> endpointTags) {
    this.endpointTags.putAll(endpointTags);
    return this;
  }

  public Map<String, String> getEndpointTags() {
    return endpointTags;
  }

  /**
   * Copies entries the same way as setEndpointTags, merging with what is already held.
   */
  public RegistryConfig setEndpointMetadata(Map<String, String> endpointMetadata) {
    this.endpointMetadata.putAll(endpointMetadata);
    return this;
  }

  public Map<String, String> getEndpointMetadata() {
    return endpointMetadata;
  }

  public String getProtocol() {
    return protocol;
  }

  public RegistryConfig setProtocol(String protocol) {
    this.protocol = protocol;
    return this;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  /**
   * The parameters map is created on the first call, so getParameters returns null until then.
   * Later calls merge new entries into it.
   */
  public RegistryConfig setParameters(Map<String, String> parameters) {
    if (this.parameters == null) {
      this.parameters = new ConcurrentHashMap<>();
    }
    this.parameters.putAll(parameters);
    return this;
  }

  @Override
  public String toString() {
    // The instance id is not included.
    return "RegistryConfig{" +
        "protocol='" + protocol + '\'' +
        ", parameters=" + parameters +
        ", endpointMetadata=" + endpointMetadata +
        ", endpointTags=" + endpointTags +
        '}';
  }
}
