package com.tencent.tsf.gateway.core.rpc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Turns a request body into the parameter types and arguments of a generic call.
 */
public class RpcParamUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * parameterTypes is a comma-separated list of type names. With one type the whole body is the
     * argument; with several the body is a JSON array holding one argument per type. JSON is read
     * into maps, lists and plain values; a body that is not JSON is passed as text.
     */
    public static Pair<String[], Object[]> buildParameters(String body, String parameterTypes) {
        if (StringUtils.isBlank(parameterTypes)) {
            return new ImmutablePair<>(new String[0], new Object[0]);
        }
        String[] types = StringUtils.stripAll(StringUtils.split(parameterTypes, ','));
        Object value = read(body);
        if (types.length == 1) {
            return new ImmutablePair<>(types, new Object[]{value});
        }
        if (!(value instanceof List) || ((List<?>) value).size() != types.length) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_INVALID, "request body");
        }
        return new ImmutablePair<>(types, ((List<?>) value).toArray());
    }

    private static Object read(String body) {
        try {
            return MAPPER.readValue(body, Object.class);
        } catch (Exception e) {
            return body;
        }
    }
}
