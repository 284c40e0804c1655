/*
 * Encrypts and decrypts strings with SM4 when Sm4Util reports it enabled and with AES otherwise,
 * but only while the tsf_gateway_cache_file_encrypt property is "open", which is its default. Both
 * choices are fixed when the instance is constructed, and null or empty input is returned
 * unchanged.
 */
package com.tencent.tsf.gateway.core.service;

import com.tencent.tsf.gateway.core.util.AesUtil;
import com.tencent.tsf.gateway.core.util.ConfigUtil;
import com.tencent.tsf.gateway.core.util.Sm4Util;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class TsfEncryptHandler {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public TsfEncryptHandler() {
        this.encrypt = ConfigUtil.getProperty("tsf_gateway_cache_file_encrypt", "open");
        try {
            // If the SM4 check throws, the flag stays false and AES is used.
            this.encryptEnvFlag = Sm4Util.isEnable();
        } catch (Throwable t) {
            logger.warn("encryptEnvFlag set false:" + t.getMessage());
        }
    }

    private String encrypt;
    /**
     * This initializer runs before the constructor body despite its position, so it does not undo
     * the flag set there.
     */
    private boolean encryptEnvFlag = false;

    public String encrypt(String content) {
        if (StringUtils.isEmpty(content)) {
            return content;
        }
        if ("open".equals(encrypt)) {
            if (encryptEnvFlag) {
                return Sm4Util.encrypt(content);
            }
            return AesUtil.encrypt(content);
        }
        return content;
    }

    public String decrypt(String content) {
        if (StringUtils.isEmpty(content)) {
            return content;
        }
        if ("open".equals(encrypt)) {
            if (encryptEnvFlag) {
                return Sm4Util.decrypt(content);
            }
            return AesUtil.decrypt(content);
        }
        return content;
    }
}
