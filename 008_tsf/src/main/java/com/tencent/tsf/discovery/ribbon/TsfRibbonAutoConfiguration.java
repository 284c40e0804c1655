package com.tencent.tsf.discovery.ribbon;

import com.tencent.tsf.consul.ConditionalOnTsfConsulEnabled;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.context.annotation.Configuration;

/**
 * Where Ribbon is on the class path (the Zuul gateway), every Ribbon client takes
 * TsfRibbonClientConfiguration as its default configuration.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnTsfConsulEnabled
@ConditionalOnClass(name = "org.springframework.cloud.netflix.ribbon.SpringClientFactory")
@RibbonClients(defaultConfiguration = TsfRibbonClientConfiguration.class)
public class TsfRibbonAutoConfiguration {
}
