/*
 * Wraps DataSource beans after initialization in a TraceJdbcDataSource carrying the Tracing
 * instance; other beans pass through unchanged.
 */
package com.tencent.tsf.sleuth.instrument.jdbc;

import brave.Tracing;

import com.tencent.tsf.sleuth.instrument.jdbc.proxy.TraceJdbcDataSource;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;

public class JdbcDataSourceBeanPostProcessor extends TraceDataSourceBeanPostProcessor {

    public JdbcDataSourceBeanPostProcessor(Tracing tracing) {
        super(tracing);
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // ignore scoped dataSource
        if (!"scopedTarget.dataSource".equals(beanName) && bean instanceof DataSource) {
            return new TraceJdbcDataSource((DataSource) bean, getTracing());
        }
        return bean;
    }
}
