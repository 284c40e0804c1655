/*
 * Three endpoints show how tags set in the TSF context travel. caller puts a plain tag and a
 * TRANSITIVE tag, then calls callee over a plain RestTemplate. callee reports the upstream tags
 * and the upstream service, namespace and application it sees. async puts a tag and reads the
 * current tags inside a task started by TsfCompletableFutureUtils.
 */
package com.tencent.tsf.example.provider;

import com.tencent.tsf.async.TsfCompletableFutureUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * Shows the TSF context: tags put here travel to the called service, and into async tasks.
 */
@RestController
public class ContextController {

    /**
     * This is the plain restTemplate bean, not the load-balanced one, so the callee URL is a
     * direct host and port.
     */
    @Autowired
    private RestTemplate restTemplate;

    @GetMapping("/context/caller")
    public Object caller(@RequestParam(required = false) Integer port, HttpServletRequest request) {
        TsfContext.putTag("user", "alice");
        // Only color carries the TRANSITIVE flag; user is put without a flag.
        TsfContext.putTags(Map.of("color", "red"), Tag.ControlFlag.TRANSITIVE);
        String callee = "http://localhost:" + (port == null ? request.getLocalPort() : port) + "/context/callee";
        return restTemplate.getForObject(callee, Map.class);
    }

    @GetMapping("/context/callee")
    public Map<String, Object> callee() {
        // Map.of rejects null values, so each upstream value is passed through String.valueOf, and
        // a missing one shows as "null".
        return Map.of("upstreamTags", toMap(TsfContextCore.getUpstreamTags(Tag.Scene.NO_SPECIFIC)),
                "upstreamService", String.valueOf(TsfContext.getUpstreamServiceName()),
                "upstreamNamespace", String.valueOf(TsfContext.getUpstreamNamespaceId()),
                "upstreamApplication", String.valueOf(TsfContext.getUpstreamApplicationId()));
    }

    @GetMapping("/context/async")
    public Object async(@RequestParam String tag) throws Exception {
        TsfContext.putTag("job", tag);
        // Blocks for at most 5 seconds; a slower task ends in a TimeoutException. The task reads
        // the tags on another thread, so a job entry in the result shows that the context was
        // carried over.
        return TsfCompletableFutureUtils.supplyAsync(() -> toMap(TsfContextCore.getCurrentTags(Tag.Scene.NO_SPECIFIC)))
                .get(5, TimeUnit.SECONDS);
    }

    private static Map<String, String> toMap(List<Tag> tags) {
        // Collectors.toMap throws IllegalStateException if two tags share a key.
        return tags.stream().collect(Collectors.toMap(Tag::getKey, Tag::getValue));
    }
}
