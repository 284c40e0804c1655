/*
 * Starts the example gateway as a Spring Boot application, with TSF unit routing switched on
 * through EnableTsfUnit.
 */
package com.tencent.tsf.example.gateway;

import com.tencent.tsf.unit.annotation.EnableTsfUnit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@EnableTsfUnit
public class GatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }
}
