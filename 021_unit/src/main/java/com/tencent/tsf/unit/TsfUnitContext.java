/*
 * Puts tags into TsfContext with the IN_UNIT control flag added to whatever flags the caller
 * passes. putTag wraps one pair in a new map and delegates to putTags, which appends the flag
 * before calling TsfContext.putTags.
 */
package com.tencent.tsf.unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.entity.Tag;

/**
 * 状态传递对外能力.
 */
public class TsfUnitContext {

    /**
     *  放入单元化 tag
     */
    public static void putTag(String key, String value, Tag.ControlFlag... flags) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        putTags(map, flags);
    }

    /**
     *  放入单元化 tags
     */
    public static void putTags(Map<String, String> tagMap, Tag.ControlFlag... flags) {
        flags = addUnitFlag(flags);
        TsfContext.putTags(tagMap, flags);
    }

    private static Tag.ControlFlag[] addUnitFlag(Tag.ControlFlag... flags) {
        List<Tag.ControlFlag> flagList = new ArrayList<>();
        if (flags != null && flags.length > 0) {
            // Arrays.asList returns a fixed-size list, so it is copied to let the add below work;
            // with null or empty flags the result is just IN_UNIT.
            flagList = new ArrayList<>(Arrays.asList(flags));
        }
        flagList.add(Tag.ControlFlag.IN_UNIT);
        return flagList.toArray(new Tag.ControlFlag[flagList.size()]);
    }
}
