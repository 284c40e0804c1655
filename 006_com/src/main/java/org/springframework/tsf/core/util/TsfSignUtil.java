package org.springframework.tsf.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.tsf.core.consts.TsfAlgType;

/**
 * Signatures: the Base64 of the HMAC of a text under a key.
 */
public class TsfSignUtil {

	public static String generate(String plainText, String secretKey, TsfAlgType algType) {
		try {
			Mac mac = Mac.getInstance(algType.getAlgorithm());
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), algType.getAlgorithm()));
			return Base64.getEncoder().encodeToString(mac.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Can not sign with " + algType, e);
		}
	}

	/**
	 * A request signature: the nonce, the secret id and the secret key signed with the secret key.
	 */
	public static String generate(String nonce, String secretId, String secretKey, TsfAlgType algType) {
		return generate(nonce + secretId + secretKey, secretKey, algType);
	}
}
