/*
 * Lets a request through only with a JWT whose RSA signature checks out against the plugin's
 * public key and whose exp, when numeric, is not past. invoke reads the token through
 * JwtPluginInfo, verify splits it and checks the signature, and decode turns a base64url part into
 * a JSON map. Each failure ends in an auth-failed exception with a short message. A token that
 * passes is handed on as request headers built from its mapped claims.
 */
package com.tencent.tsf.gateway.core.plugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.JwtPluginInfo;
import com.tencent.tsf.gateway.core.model.PluginInfo;
import com.tencent.tsf.gateway.core.model.PluginPayload;

import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.util.JacksonSerializer;

/**
 * JWT 插件: the request passes with a token signed (RS256, RS384 or RS512) by the private key of
 * the configured public key and not expired (exp); its mapped claims go on as request headers.
 */
public class JwtGatewayPlugin implements IGatewayPlugin {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Maps the header's alg to a JCA signature name; any other alg yields null, and the token is
     * refused.
     */
    private static final Map<String, String> SIGNATURE_ALGORITHMS = new HashMap<>();

    static {
        SIGNATURE_ALGORITHMS.put("RS256", "SHA256withRSA");
        SIGNATURE_ALGORITHMS.put("RS384", "SHA384withRSA");
        SIGNATURE_ALGORITHMS.put("RS512", "SHA512withRSA");
    }

    @Override
    public PluginPayload invoke(PluginInfo pluginInfo, TsfGatewayRequest tsfGatewayRequest) {
        JwtPluginInfo jwtPluginInfo = (JwtPluginInfo) pluginInfo;
        String token = jwtPluginInfo.readToken(tsfGatewayRequest);
        if (token == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_FAILED, "JWT Token Not Found");
        }
        Map<String, Object> claims = verify(jwtPluginInfo, token);
        if (claims == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_FAILED, "JWT Token Invalid");
        }
        Object expiredTime = claims.get("exp");
        // exp is in seconds, so it is scaled to milliseconds before comparing; for example, exp 60
        // becomes 60000 ms after the epoch. A missing or non-numeric exp skips this check.
        if (expiredTime instanceof Number && ((Number) expiredTime).longValue() * 1000 < System.currentTimeMillis()) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_FAILED, "JWT Token Expired");
        }
        PluginPayload pluginPayload = new PluginPayload();
        pluginPayload.setRequestHeaders(jwtPluginInfo.toRequestHeaders(claims));
        return pluginPayload;
    }

    /**
     * The token's claims when its signature checks out with the plugin's key, else null.
     */
    private Map<String, Object> verify(JwtPluginInfo jwtPluginInfo, String token) {
        try {
            // The -1 limit keeps trailing empty parts, so a.b. splits into three parts and its
            // empty signature then fails verification instead of being dropped.
            String[] parts = token.split("\\.", -1);
            if (parts.length != 3) {
                return null;
            }
            // The header is decoded only to pick the algorithm; a part that is not base64url JSON
            // throws and ends in null below.
            String algorithm = SIGNATURE_ALGORITHMS.get(decode(parts[0]).get("alg"));
            if (algorithm == null) {
                return null;
            }
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(jwtPluginInfo.toPublicKey());
            // The signature covers the header and payload in their encoded form as sent, joined by
            // a dot.
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            // The payload is decoded only after the signature checks out, so invoke never sees
            // claims from an unverified token.
            return signature.verify(Base64.getUrlDecoder().decode(parts[2])) ? decode(parts[1]) : null;
        } catch (Exception e) {
            // A malformed encoding, JSON body or key all end in null, which invoke reports as an
            // invalid token; the cause is logged only at debug level.
            logger.debug("jwt plugin {}: token not readable", jwtPluginInfo.getId(), e);
            return null;
        }
    }

    private static Map<String, Object> decode(String part) {
        // The URL decoder accepts parts with or without padding, and the decoded bytes are read as
        // UTF-8 JSON.
        return JacksonSerializer.serializer.deserialize(new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8),
                new TypeReference<Map<String, Object>>() {
                });
    }
}
