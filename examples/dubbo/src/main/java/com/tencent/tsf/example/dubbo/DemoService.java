/*
 * Declares the Dubbo service contract, with hello published as API /hello.
 */
package com.tencent.tsf.example.dubbo;

import com.tencent.tsf.atom.extensions.dubbo.annotation.TsfDubboApiMethod;

public interface DemoService {

    @TsfDubboApiMethod(path = "/hello", desc = "says hello")
    String hello(String name);
}
