package com.tencent.tsf.femas.common.tag;

/*
 * Stand-in for the femas framework's rule Tag (femas-common): one condition of a rule, a field, an
 * operator and a value, with metadata a rule may attach.
 */

import java.util.HashMap;
import java.util.Map;

public class Tag {

    private String tagField;

    private String tagOperator;

    private String tagValue;

    private Map<String, Object> metadata = new HashMap<>();

    public String getTagField() {
        return tagField;
    }

    public void setTagField(String tagField) {
        this.tagField = tagField;
    }

    public String getTagOperator() {
        return tagOperator;
    }

    public void setTagOperator(String tagOperator) {
        this.tagOperator = tagOperator;
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }
}
