/*
 * Maps a unit type string to one of two constants, matching case-insensitively and returning null
 * for empty or unknown input.
 */
package com.tencent.tsf.unit.enums;

import org.springframework.util.StringUtils;

/**
 * 单元化类型枚举
 * 
 *
 */
public enum UnitTypeEnum {

    MS_UNIT_ROUTE("ms_unit_route"), MS_UNIT_PROXY("ms_unit_proxy");

    private String type;

    UnitTypeEnum(String type) {
        this.type = type;
    }

    public static UnitTypeEnum getUnitType(String type) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }

        // For example "MS_UNIT_PROXY" matches ms_unit_proxy, while a string with no match yields
        // null rather than an exception.
        for (UnitTypeEnum apiType : values()) {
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
