/*
 * Jackson-bound group secret: its id, key, status text and expiry time text. Unknown JSON fields
 * are ignored.
 */
package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A group secret; expiredTime is yyyy-MM-dd HH:mm:ss in Asia/Shanghai time.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupSecret {

    private String secretId;
    private String secretKey;
    /**
     * Text that CommonStatus.getStatus can read, ignoring case; any other text gives null.
     */
    private String status;
    /**
     * Not parsed in this class. A reader must apply the pattern and the Asia/Shanghai zone itself,
     * because parsing in the server's own zone would shift the expiry.
     */
    private String expiredTime;

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }
}
