package com.tencent.tsf.sleuth.instrument.jdbc;

import brave.Tracing;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Base of the post-processors that wrap DataSource beans for tracing; each subclass decides which
 * wrapper a data source gets.
 */
public abstract class TraceDataSourceBeanPostProcessor implements BeanPostProcessor {

    private final Tracing tracing;

    public TraceDataSourceBeanPostProcessor(Tracing tracing) {
        this.tracing = tracing;
    }

    public Tracing getTracing() {
        return tracing;
    }
}
