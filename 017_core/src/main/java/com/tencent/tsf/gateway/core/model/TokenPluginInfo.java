package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.tsf.core.util.JacksonSerializer;

/**
 * A plugin that checks a token the client sends in a request header (by default Authorization,
 * with or without "Bearer "), and hands the token's claims on to the service as request headers:
 * claimMappingJson maps a claim name to the header name, e.g. {"sub":"x-user-id"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenPluginInfo extends PluginInfo {

    private String tokenKeyName = "Authorization";
    private String claimMappingJson;

    public String getTokenKeyName() {
        return tokenKeyName;
    }

    public void setTokenKeyName(String tokenKeyName) {
        this.tokenKeyName = tokenKeyName;
    }

    public String getClaimMappingJson() {
        return claimMappingJson;
    }

    public void setClaimMappingJson(String claimMappingJson) {
        this.claimMappingJson = claimMappingJson;
    }

    @Override
    public void check() {
        super.check();
        if (StringUtils.isEmpty(tokenKeyName)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_REQUIRED, "tokenKeyName");
        }
        claimMapping();
    }

    /**
     * The token from its header, without a "Bearer " prefix; null when the request has none.
     */
    public String readToken(TsfGatewayRequest request) {
        Map<String, String> headers = request.getRequestHeaders();
        String token = headers == null ? null : headers.get(tokenKeyName.toLowerCase());
        if (token != null && token.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = token.substring(7).trim();
        }
        return StringUtils.isEmpty(token) ? null : token;
    }

    /**
     * The mapped claims as request headers; a claim that is not text is handed on as JSON.
     */
    public Map<String, String> toRequestHeaders(Map<String, Object> claims) {
        Map<String, String> headers = new HashMap<>();
        claimMapping().forEach((claim, header) -> {
            Object value = claims.get(claim);
            if (value != null) {
                headers.put(header, value instanceof String ? (String) value : JacksonSerializer.serializer.serialize(value));
            }
        });
        return headers;
    }

    private Map<String, String> claimMapping() {
        return toMap(claimMappingJson, "claimMappingJson");
    }
}
