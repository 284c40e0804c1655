package com.tencent.tsf.example.dubbo;

import com.alibaba.dubbo.rpc.RpcContext;

public class DemoServiceImpl implements DemoService {

    @Override
    public String hello(String name) {
        // The answer names the provider's local address, so a caller sees which instance served
        // it.
        return "hello " + name + " from " + RpcContext.getContext().getLocalAddressString();
    }
}
