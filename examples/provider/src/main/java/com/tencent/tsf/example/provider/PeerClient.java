package com.tencent.tsf.example.provider;

import com.tencent.tsf.unit.annotation.TsfUnitRule;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The peer service by name; unit routing takes the user of each call as its unit tag.
 */
@FeignClient(name = "${provider.peer:provider}", fallback = PeerClientFallback.class)
@TsfUnitRule(ruleGenerator = "com.tencent.tsf.example.provider.UserUnitRuleGenerator")
public interface PeerClient {

    @GetMapping("/hello")
    String hello(@RequestParam("user") String user);
}
