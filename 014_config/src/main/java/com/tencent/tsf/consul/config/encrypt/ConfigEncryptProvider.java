package com.tencent.tsf.consul.config.encrypt;

/**
 * 配置加密提供者抽象类
 * 配置解密过程中的加解密处理提供者
 */
public abstract class ConfigEncryptProvider {

    /**
     * 加密方法
     * @param content 待加密内容
     * @param key 加密密钥
     * @return 加密后内容
     */
    public abstract String encrypt(String content, String key);

    /**
     * 解密方法
     * @param content 待解密内容
     * @param key 解密密钥
     * @return 解密后内容
     */
    public abstract String decrypt(String content, String key);
}
