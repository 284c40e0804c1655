/*
 * A Dubbo registry factory that builds a new AtomDubboRegistry from each registry URL it is asked
 * to create.
 */
package com.tencent.tsf.atom.extensions.dubbo.registry;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;

public class ConsulRegistryFactory extends AbstractRegistryFactory {

  @Override
  protected Registry createRegistry(URL url) {
    return new AtomDubboRegistry(url);
  }

}
