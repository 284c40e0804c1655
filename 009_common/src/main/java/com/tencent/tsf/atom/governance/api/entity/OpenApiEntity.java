package com.tencent.tsf.atom.governance.api.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * An API description (OpenAPI JSON): its paths.
 */
public class OpenApiEntity {
    public Map<String, OpenApiPath> paths = new HashMap<>();
}
