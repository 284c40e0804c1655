package com.tencent.tsf.unit.model;

import java.io.Serializable;

/**
 * A key that cross-unit calls are signed with (HMAC-SHA256), and when it stops being accepted
 * ("yyyy-MM-dd HH:mm:ss"; none means never).
 */
public class TsfUnitSecretInfo implements Serializable {

	private static final long serialVersionUID = -2750398460143744470L;

	private String secretKey;

	private String expiredTime;

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getExpiredTime() {
		return expiredTime;
	}

	public void setExpiredTime(String expiredTime) {
		this.expiredTime = expiredTime;
	}
}
