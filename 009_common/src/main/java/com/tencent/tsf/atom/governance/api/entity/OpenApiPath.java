package com.tencent.tsf.atom.governance.api.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * One path of an API description: its POST operation.
 */
public class OpenApiPath {
    public Map<String, Object> post = new HashMap<>();
}
