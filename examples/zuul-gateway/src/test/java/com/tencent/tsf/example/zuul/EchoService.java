package com.tencent.tsf.example.zuul;

import java.util.HashMap;
import java.util.Map;

/**
 * The Dubbo service behind the gateway's HTTP-to-Dubbo API: answers with what it was sent.
 */
public interface EchoService {

    Map<String, Object> echo(Map<String, Object> request);

    class Impl implements EchoService {

        @Override
        public Map<String, Object> echo(Map<String, Object> request) {
            Map<String, Object> answer = new HashMap<>(request);
            answer.put("echoed", true);
            return answer;
        }
    }
}
