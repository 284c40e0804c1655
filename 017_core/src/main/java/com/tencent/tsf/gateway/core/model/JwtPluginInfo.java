/*
 * JWT plugin arguments read by Jackson. check validates them in order: the inherited token checks
 * first, then that publicKey is present, then that it parses as an RSA key through toPublicKey.
 * Each failure here becomes a TsfGatewayException carrying a 400 error that names publicKey.
 */
package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

/**
 * The JWT plugin's arguments: the RSA public key that checks the token's signature (X.509, base64,
 * with or without the PEM lines), besides the token header and claim mapping.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JwtPluginInfo extends TokenPluginInfo {

    private String publicKey;

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public void check() {
        // The parent checks run first, so their errors are raised before any publicKey error.
        super.check();
        // isEmpty is true for null and "" but not for blanks; a key of only spaces decodes to no
        // bytes in toPublicKey and fails there as invalid.
        if (StringUtils.isEmpty(publicKey)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_REQUIRED, "publicKey");
        }
        try {
            toPublicKey();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_INVALID, "publicKey");
        }
    }

    public PublicKey toPublicKey() throws GeneralSecurityException {
        // Strips each -----BEGIN PUBLIC KEY----- style marker; the MIME decoder then skips line
        // breaks and other characters outside the base64 alphabet.
        byte[] key = Base64.getMimeDecoder().decode(publicKey.replaceAll("-----[A-Z ]+-----", ""));
        // Each call decodes and builds the key again; nothing is cached.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
    }
}
