/*
 * Names the two unit route kinds, each tied to a lowercase type string, and looks a kind up from a
 * string.
 */
package com.tencent.tsf.unit.model;

import org.springframework.util.StringUtils;

/**
 * 单元化路由目前有两类：
 * 1.  ms_unit_route  表示实时收口路由
 * 2.  ms_unit_proxy  表示请求转发路由
 */
public enum UnitTypeEnum {
    MS_UNIT_ROUTE("ms_unit_route"),
    MS_UNIT_PROXY("ms_unit_proxy"),;

    private String type;

    UnitTypeEnum(String type) {
        this.type = type;
    }

    /**
     * Matching ignores case, so "MS_UNIT_PROXY" yields MS_UNIT_PROXY. Null, empty or unknown input
     * returns null rather than throwing.
     */
    public static UnitTypeEnum getUnitType(String type) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }

        for (UnitTypeEnum apiType : UnitTypeEnum.values()) {
            if (apiType.type.equalsIgnoreCase(type)) {
                return apiType;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
