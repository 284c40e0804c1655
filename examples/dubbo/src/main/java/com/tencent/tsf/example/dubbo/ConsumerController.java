/*
 * Exposes the Dubbo DemoService over HTTP in the consumer role. GET /hello?name=x passes name to
 * the remote hello and returns its answer as the body.
 */
package com.tencent.tsf.example.dubbo;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnProperty(name = "dubbo.role", havingValue = "consumer")
public class ConsumerController {

    private final DemoService demoService;

    public ConsumerController(DemoService demoService) {
        this.demoService = demoService;
    }

    @GetMapping("/hello")
    public String hello(@RequestParam String name) {
        return demoService.hello(name);
    }
}
