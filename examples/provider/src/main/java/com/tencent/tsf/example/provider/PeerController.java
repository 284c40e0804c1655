package com.tencent.tsf.example.provider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import reactor.core.publisher.Mono;

/**
 * Calls the peer service by name through the SDK's load balancing and governance rules; the tags
 * of the incoming call (e.g. a tsf-ut-user header) go with it.
 */
@RestController
public class PeerController {

    @Autowired
    private RestTemplate loadBalancedRestTemplate;

    @Autowired
    private PeerClient peerClient;

    @Autowired
    private PeerReactiveClient peerReactiveClient;

    @Value("${provider.peer:provider}")
    private String peer;

    @GetMapping("/peer/rest")
    public String rest(@RequestParam(defaultValue = "/hello") String path) {
        return loadBalancedRestTemplate.getForObject("http://" + peer + (path.startsWith("/") ? path : "/" + path), String.class);
    }

    @GetMapping("/peer/feign")
    public String feign(@RequestParam(defaultValue = "") String user) {
        return peerClient.hello(user);
    }

    @GetMapping("/peer/reactive")
    public Mono<String> reactive() {
        return peerReactiveClient.hello();
    }
}
