/*
 * Environment property keys read as fallbacks for client group id, instance id and token.
 */
package com.tencent.tsf.schedule.consts;

/**
 * 获取环境变量中注册信息
 *
 */
public interface TsfMetaVar {
    String GROUP_ID = "tsf_group_id";
    String INSTANCE_ID = "tsf_instance_id";
    String ACL_TOKEN = "tsf_token";
}
