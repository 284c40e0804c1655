package com.tencent.tsf.example.provider;

import org.springframework.web.bind.annotation.GetMapping;

import reactivefeign.spring.config.ReactiveFeignClient;

import reactor.core.publisher.Mono;

/**
 * The peer service by name, called through reactive Feign.
 */
@ReactiveFeignClient(name = "${provider.peer:provider}")
public interface PeerReactiveClient {

    @GetMapping("/hello")
    Mono<String> hello();
}
