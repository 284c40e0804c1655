/*
 * A mutable bean of ten string fields describing the calling service. It is built through its
 * setters, copied whole, or read back from header JSON by TagUtils.deserializeMetadata.
 */
package com.tencent.tsf.femas.adaptor.tsf.entity;

/**
 * Who the calling service is, sent to the called one in the TSF-Metadata header. Only the values
 * with a getter go into the header; the cluster and the registry token stay in this process.
 */
public class Metadata {

  private String serviceName;
  private String instanceId;
  private String applicationId;
  private String applicationVersion;
  private String groupId;
  private String namespaceId;
  private String localIp;
  private String clusterId;
  private String token;
  private String downstreamServiceName;

  /**
   * The no-argument constructor and the setters let Jackson create the object when
   * TagUtils.deserializeMetadata reads it from JSON.
   */
  public Metadata() {
  }

  /**
   * Copies all ten fields, clusterId and token included. Those two have no getters, so this
   * constructor is the only way to carry them over to another object. The fields are Strings,
   * which cannot change, so the copy shares no mutable state with the source.
   */
  public Metadata(Metadata metadata) {
    this.serviceName = metadata.serviceName;
    this.instanceId = metadata.instanceId;
    this.applicationId = metadata.applicationId;
    this.applicationVersion = metadata.applicationVersion;
    this.groupId = metadata.groupId;
    this.namespaceId = metadata.namespaceId;
    this.localIp = metadata.localIp;
    this.clusterId = metadata.clusterId;
    this.token = metadata.token;
    this.downstreamServiceName = metadata.downstreamServiceName;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public void setInstanceId(String instanceId) {
    this.instanceId = instanceId;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  public String getApplicationVersion() {
    return applicationVersion;
  }

  public void setApplicationVersion(String applicationVersion) {
    this.applicationVersion = applicationVersion;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public String getNamespaceId() {
    return namespaceId;
  }

  public void setNamespaceId(String namespaceId) {
    this.namespaceId = namespaceId;
  }

  public String getLocalIp() {
    return localIp;
  }

  public void setLocalIp(String localIp) {
    this.localIp = localIp;
  }

  /**
   * Write-only, like setToken. The value is read nowhere in this class except by the copy
   * constructor.
   */
  public void setClusterId(String clusterId) {
    this.clusterId = clusterId;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getDownstreamServiceName() {
    return downstreamServiceName;
  }

  public void setDownstreamServiceName(String downstreamServiceName) {
    this.downstreamServiceName = downstreamServiceName;
  }
}
