package com.tencent.tsf.example.provider;

import org.springframework.stereotype.Component;

/**
 * What a failed call of the peer answers where the TSF fault tolerance of Feign is on
 * (feign.tsf.enabled).
 */
@Component
public class PeerClientFallback implements PeerClient {

    @Override
    public String hello(String user) {
        return "fallback";
    }
}
