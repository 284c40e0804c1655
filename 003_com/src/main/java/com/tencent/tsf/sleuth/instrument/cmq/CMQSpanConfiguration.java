/*
 * Spring configuration that imports CMQConfiguration and registers a JoinSapn bean built from the
 * application's Brave Tracing and that configuration.
 */
package com.tencent.tsf.sleuth.instrument.cmq;

import brave.Tracing;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(CMQConfiguration.class)
public class CMQSpanConfiguration {
    @Bean
    public JoinSapn joinSapn(Tracing tracing, CMQConfiguration cmqConfiguration) {
        return new JoinSapn(tracing, cmqConfiguration);
    }
}
