package com.tencent.tsf.unit.context;

import com.tencent.tsf.unit.model.TsfUnitRuleItemInfo;

import java.util.Map;

/**
 * Tsf Unit Context owner.
 * 
 *
 */
public class TsfUnitContextHolder {

    /**
     * The thread-local mapping for UnitRuleItemInfo.
     */
    public static final ThreadLocal<TsfUnitRuleItemInfo> TSF_UNIT_RULE_ITEM_THREADLOCAL = new ThreadLocal<TsfUnitRuleItemInfo>();

    /**
     * The thread-local mapping to store unit attrs.
     */
    public static final ThreadLocal<Map<String, String>> TSF_UNIT_REQ_ATTR_MAP_THREADLOCAL = new ThreadLocal<>();
}
