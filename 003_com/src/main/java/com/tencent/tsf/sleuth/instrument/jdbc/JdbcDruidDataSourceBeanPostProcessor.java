/*
 * Post-processor that wraps DataSource beans for tracing, choosing a Druid-specific wrapper for
 * DruidDataSource instances and the generic TraceJdbcDataSource for any other DataSource.
 */
package com.tencent.tsf.sleuth.instrument.jdbc;

import brave.Tracing;

import com.alibaba.druid.pool.DruidDataSource;
import com.tencent.tsf.sleuth.instrument.jdbc.proxy.TraceJdbcDataSource;
import com.tencent.tsf.sleuth.instrument.jdbc.proxy.TraceJdbcDruidDataSource;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;

public class JdbcDruidDataSourceBeanPostProcessor extends TraceDataSourceBeanPostProcessor {

    public JdbcDruidDataSourceBeanPostProcessor(Tracing tracing) {
        super(tracing);
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // ignore scoped dataSource
        if (!"scopedTarget.dataSource".equals(beanName) && bean instanceof DataSource) {
            // A DruidDataSource is passed to the Druid-specific wrapper as its concrete type; any
            // other DataSource falls through to the generic wrapper below.
            if (bean instanceof DruidDataSource) {
                return new TraceJdbcDruidDataSource((DruidDataSource) bean, getTracing());
            }
            return new TraceJdbcDataSource((DataSource) bean, getTracing());
        }
        return bean;
    }
}
