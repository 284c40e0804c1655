package com.tencent.tsf.example.gateway;

import java.util.HashMap;
import java.util.Map;

/**
 * The Dubbo service behind the gateway's HTTP-to-Dubbo APIs: answers with what it was sent, or
 * fails when asked to.
 */
public interface EchoService {

    Map<String, Object> echo(Map<String, Object> request);

    class Impl implements EchoService {

        @Override
        public Map<String, Object> echo(Map<String, Object> request) {
            if (request.containsKey("fail")) {
                throw new IllegalArgumentException("asked to fail");
            }
            Map<String, Object> answer = new HashMap<>(request);
            answer.put("echoed", true);
            return answer;
        }
    }
}
