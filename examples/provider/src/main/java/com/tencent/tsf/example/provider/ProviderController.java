package com.tencent.tsf.example.provider;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ProviderController {

    @Value("${spring.application.name}")
    private String name;

    // config/<service name>/greeting in Consul KV, read at start
    @Value("${greeting:hello}")
    private String greeting;

    @GetMapping("/hello")
    public String hello() {
        return greeting + " from " + name;
    }
}
