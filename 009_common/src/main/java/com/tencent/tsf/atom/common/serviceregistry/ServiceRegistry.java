package com.tencent.tsf.atom.common.serviceregistry;

import com.tencent.tsf.atom.common.entity.EndpointStatus;
import com.tencent.tsf.femas.common.entity.ServiceInstance;

/**
 * 服务注册接口
 */
public interface ServiceRegistry {
    /**
     * 注册服务
     *
     * @param ServiceInstance 服务参数
     */
    public void register(ServiceInstance ServiceInstance);

    /**
     * 去注册服务
     *
     * @param ServiceInstance 服务参数
     */
    public void deregister(ServiceInstance ServiceInstance);

    /**
     * 关闭连接
     */
    public void close();

    /**
     * 设置注册信息状态
     */
    public void setStatus(ServiceInstance ServiceInstance, EndpointStatus status);

    /**
     * 获取注册信息状态
     *
     * @return 注册服务状态
     */
    public EndpointStatus getStatus(ServiceInstance ServiceInstance);

}
