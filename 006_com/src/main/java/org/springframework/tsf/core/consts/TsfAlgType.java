package org.springframework.tsf.core.consts;

/**
 * Signature algorithms, by their JCA name.
 */
public enum TsfAlgType {

	HMAC_MD5("HmacMD5"),
	HMAC_SHA_1("HmacSHA1"),
	HMAC_SHA_256("HmacSHA256"),
	HMAC_SHA_512("HmacSHA512");

	private final String algorithm;

	TsfAlgType(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * The type named by its constant name or its JCA name, ignoring case; null for any other name.
	 */
	public static TsfAlgType getSecurityCode(String name) {
		for (TsfAlgType type : values()) {
			if (type.name().equalsIgnoreCase(name) || type.algorithm.equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
