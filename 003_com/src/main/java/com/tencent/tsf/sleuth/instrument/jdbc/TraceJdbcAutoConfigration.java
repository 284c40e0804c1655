/*
 * Picks one DataSource post-processor for JDBC tracing, based on which connection pool classes are
 * on the classpath. It is active unless spring.sleuth.jdbc.enabled is set to false, and only when
 * a Tracing bean exists, which is why it is ordered after the Brave and DataSource
 * auto-configurations. All three methods return the shared TraceDataSourceBeanPostProcessor type,
 * so @ConditionalOnMissingBean lets at most one of them, or one defined by the application, be
 * registered.
 */
package com.tencent.tsf.sleuth.instrument.jdbc;

import brave.Tracing;

import com.tencent.tsf.sleuth.instrument.jdbc.proxy.TraceJdbcDataSource;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(value = "spring.sleuth.jdbc.enabled", matchIfMissing = true)
@ConditionalOnClass(TraceJdbcDataSource.class)
@ConditionalOnBean(Tracing.class)
@AutoConfigureAfter({ BraveAutoConfiguration.class, DataSourceAutoConfiguration.class})
public class TraceJdbcAutoConfigration {
    
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(name = "com.alibaba.druid.pool.DruidDataSource")
    public TraceDataSourceBeanPostProcessor jdbcDruidDataSourceBeanPostProcessor(Tracing tracing) {
        return new JdbcDruidDataSourceBeanPostProcessor(tracing);
    }

    // With both Druid and Hikari present, this is skipped once the Druid processor is registered,
    // and that processor then wraps Hikari pools with the generic wrapper.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(name = "com.zaxxer.hikari.HikariDataSource")
    public TraceDataSourceBeanPostProcessor jdbcHikariDataSourceBeanPostProcessor(Tracing tracing) {
        return new JdbcHikariDataSourceBeanPostProcessor(tracing);
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnMissingClass({ "com.alibaba.druid.pool.DruidDataSource", "com.zaxxer.hikari.HikariDataSource" })
    public TraceDataSourceBeanPostProcessor jdbcDataSourceBeanPostProcessor(Tracing tracing) {
        return new JdbcDataSourceBeanPostProcessor(tracing);
    }
}
