/*
 * Creates a new AtomTsfRouter for every URL it is given; nothing is cached or shared between
 * calls.
 */
package com.tencent.tsf.atom.extensions.dubbo.router;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.RouterFactory;

/**
 * tsf 路由器工厂
 *
 */
public class AtomTsfRouterFactory implements RouterFactory {

    /**
     * 构建自定义的路由器
     *
     * @param url url
     * @return 自定义路由器
     */
    public Router getRouter(URL url) {
        return new AtomTsfRouter(url);
    }

}
