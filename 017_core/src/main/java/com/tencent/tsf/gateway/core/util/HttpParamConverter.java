package com.tencent.tsf.gateway.core.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Form and query parameters as the JSON body of an rpc call: one value as itself, several as a
 * list. No parameters give an empty body.
 */
public class HttpParamConverter {

    public static String toMap(Supplier<MultiValueMap<String, String>> supplier) {
        MultiValueMap<String, String> params = supplier.get();
        if (params == null || params.isEmpty()) {
            return "";
        }
        Map<String, Object> body = new LinkedHashMap<>();
        params.forEach((name, values) -> body.put(name, values.size() == 1 ? values.get(0) : values));
        return JsonUtils.toJson(body);
    }

    /**
     * A query string (a=1&b=2, already decoded).
     */
    public static String ofString(Supplier<String> supplier) {
        String query = supplier.get();
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                params.add(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
            }
        }
        return toMap(() -> params);
    }
}
