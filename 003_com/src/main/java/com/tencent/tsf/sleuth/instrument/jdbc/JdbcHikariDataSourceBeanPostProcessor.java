/*
 * Post-processor that wraps DataSource beans for tracing, choosing a Hikari-specific wrapper for
 * HikariDataSource instances and the generic TraceJdbcDataSource for any other DataSource.
 */
package com.tencent.tsf.sleuth.instrument.jdbc;

import brave.Tracing;

import com.tencent.tsf.sleuth.instrument.jdbc.proxy.TraceJdbcDataSource;
import com.tencent.tsf.sleuth.instrument.jdbc.proxy.TraceJdbcHikariDataSource;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;

public class JdbcHikariDataSourceBeanPostProcessor extends TraceDataSourceBeanPostProcessor {

    public JdbcHikariDataSourceBeanPostProcessor(Tracing tracing) {
        super(tracing);
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // ignore scoped dataSource
        if (!"scopedTarget.dataSource".equals(beanName) && bean instanceof DataSource) {
            // A HikariDataSource is passed to the Hikari-specific wrapper as its concrete type;
            // any other DataSource falls through to the generic wrapper below.
            if (bean instanceof HikariDataSource) {
                return new TraceJdbcHikariDataSource((HikariDataSource) bean, getTracing());
            }
            return new TraceJdbcDataSource((DataSource) bean, getTracing());
        }
        return bean;
    }
}
