package com.tencent.tsf.example.dubbo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ImportResource;

/**
 * The provider or the consumer of DemoService, by the setting dubbo.role.
 */
@SpringBootApplication
@ImportResource("classpath:dubbo-${dubbo.role}.xml")
public class DubboApplication {

    public static void main(String[] args) {
        SpringApplication.run(DubboApplication.class, args);
    }
}
