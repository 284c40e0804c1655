package com.tencent.tsf.atom.governance.api.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * The responses of an operation, by status code.
 */
public class OpenApiResponse {
    @SuppressWarnings("rawtypes")
    public Map responses = new HashMap();
}
