package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A path rewrite rule: a path matching regex becomes replacement; blocked "Y" refuses such paths.
 * Rules apply in ascending order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PathRewrite {

    private String regex;
    private String replacement;
    private String blocked;
    private Integer order;

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    public String getBlocked() {
        return blocked;
    }

    public void setBlocked(String blocked) {
        this.blocked = blocked;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
}
