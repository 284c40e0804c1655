/*
 * Runs on both consumer and provider calls, with a lower order value than the two Atom filters. It
 * replaces the RPC context's local host with the name from CommonUtils.getValidLocalHost, keeps
 * the local port, and passes the call on.
 */
package com.tencent.tsf.atom.extensions.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.tencent.tsf.atom.extensions.dubbo.util.CommonUtils;

import java.net.InetSocketAddress;

/**
 * LocalAddressFilter
 *
 */
@Activate(group = {"consumer", "provider"}, order = -9999)
public class LocalAddressFilter implements Filter {
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        InetSocketAddress local = RpcContext.getContext().getLocalAddress();
        RpcContext.getContext().setLocalAddress(CommonUtils.getValidLocalHost(local.getHostName()), local.getPort());
        return invoker.invoke(invocation);
    }
}
