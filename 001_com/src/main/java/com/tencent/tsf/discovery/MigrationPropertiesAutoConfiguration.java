/*
 * Registers a MigrationProperties bean only when the context has none, so an application-defined
 * instance takes precedence over this one.
 */
package com.tencent.tsf.discovery;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MigrationPropertiesAutoConfiguration {
    @Bean
    @ConditionalOnMissingBean
    public MigrationProperties migrationProperties() {
        return new MigrationProperties();
    }
}
