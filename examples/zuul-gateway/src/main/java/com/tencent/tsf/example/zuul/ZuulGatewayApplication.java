package com.tencent.tsf.example.zuul;

import org.springframework.beans.factory.config.BeanPostProcessor;
import com.tencent.tsf.unit.annotation.EnableTsfUnit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.cloud.netflix.zuul.web.ZuulHandlerMapping;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
@EnableZuulProxy
@EnableTsfUnit
public class ZuulGatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(ZuulGatewayApplication.class, args);
    }

    /**
     * Zuul 1's handler mapping asks the error controller for its path, a method Spring Boot 2.5
     * removed; without an error controller it skips that question.
     */
    @Bean
    static BeanPostProcessor zuulHandlerMappingWithoutErrorController() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                if (bean instanceof ZuulHandlerMapping) {
                    ((ZuulHandlerMapping) bean).setErrorController(null);
                }
                return bean;
            }
        };
    }
}
