/*
 * Lists the instances of a service through the blocking DiscoveryClient and through the
 * ReactiveDiscoveryClient, so the two answers can be compared.
 */
package com.tencent.tsf.example.provider;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.ReactiveDiscoveryClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * The instances of a service, as the blocking and the reactive discovery client find them.
 */
@RestController
public class DiscoveryController {

    @Autowired
    private DiscoveryClient discoveryClient;

    @Autowired
    private ReactiveDiscoveryClient reactiveDiscoveryClient;

    @GetMapping("/discovery/{service}")
    public List<ServiceInstance> instances(@PathVariable String service) {
        return discoveryClient.getInstances(service);
    }

    @GetMapping("/discovery/{service}/reactive")
    public List<ServiceInstance> reactiveInstances(@PathVariable String service) {
        // collectList gathers the Flux into one list, which is empty if there are no instances.
        // block() then waits for it on the request thread.
        return reactiveDiscoveryClient.getInstances(service).collectList().block();
    }
}
