/*
 * Shared string keys: prefixes for registry metadata, tags and parameters; keys for service name,
 * namespace and instance id; and the metadata keys under which a provider's full Dubbo URL is
 * stored.
 */
package com.tencent.tsf.atom.extensions.dubbo.registry;

public class AtomDubboConstant {
  // metadata
  public static final String ATOM_REGISTRY_META_PREFIX = "atom.meta.";
  // tag
  public static final String ATOM_REGISTRY_TAG_PREFIX = "atom.tag.";
  public static final String ATOM_REGISTRY_PARAMS_PREFIX = "params.";
  public static final String ATOM_REGISTRY_SERVICE = "atom.service.name";
  public static final String ATOM_REGISTRY_NAMESPACE = "atom.service.namespace";
  public static final String ATOM_REGISTRY_INS_ID = "atom.ins.id";
  // protocol tag name
  public static final String ATOM_REGISTRY_PROTOCOL = "atom.protocol";

  /**
   * Holds the number of URL pieces when the URL is stored split; each piece goes under
   * DUBBO_URL_KEY plus its index, and the whole URL goes under DUBBO_URL_KEY otherwise.
   */
  public static final String DUBBO_URL_KEY_SPLITS_SIZE = "TSF_DUBBO_URL_SPLITS_SIZE";
  public static final String DUBBO_URL_KEY = "TSF_DUBBO_URL";
}
