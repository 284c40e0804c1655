/*
 * Property source for a single Consul file whose format comes from the context's extension. The
 * inherited init() is overridden to do nothing, so values load only when a caller passes a
 * GetValue to init(GetValue).
 */
package com.tencent.tsf.consul.config;

import com.ecwid.consul.v1.kv.model.GetValue;
import com.tencent.tsf.consul.TsfConsulClient;

public class ConsulFilesPropertySource extends ConsulPropertySource {

   public ConsulFilesPropertySource(String context, TsfConsulClient source, ConsulConfigProperties configProperties) {
      super(context, source, configProperties);
   }

   @Override
   public void init() {
   }

   public void init(GetValue value) {
      // Matching is by suffix: app.yaml and app.yml parse as YAML and app.properties as
      // properties, while app.json or a name with no extension throws IllegalStateException.
      if (getContext().endsWith(".yml") || getContext().endsWith(".yaml")) {
         parseValue(value, ConsulConfigProperties.Format.YAML);
      } else if (getContext().endsWith(".properties")) {
         parseValue(value, ConsulConfigProperties.Format.PROPERTIES);
      } else {
         throw new IllegalStateException("Unknown files extension for context " + getContext());
      }
   }
}
