package com.tencent.tsf.example.provider;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ProviderController {

    @Value("${spring.application.name}")
    private String name;

    @GetMapping("/hello")
    public String hello() {
        return "hello from " + name;
    }
}
