package com.tencent.tsf.example.provider;

import com.tencent.tsf.unit.TsfUnitContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * Calls the peer service with a unit tag: unit rules in Consul KV may send the call to another
 * unit's gateway.
 */
@RestController
public class UnitController {

    @Autowired
    private RestTemplate loadBalancedRestTemplate;

    @Autowired
    private PeerClient peerClient;

    @Value("${provider.peer:provider}")
    private String peer;

    @GetMapping("/unit/rest")
    public String rest(@RequestParam String user) {
        TsfUnitContext.putTag("user", user);
        return loadBalancedRestTemplate.getForObject("http://" + peer + "/hello", String.class);
    }

    @GetMapping("/unit/feign")
    public String feign(@RequestParam String user) {
        return peerClient.hello(user);
    }
}
