package com.tencent.tsf.femas.common.tag.engine;

/*
 * Stand-in for the femas framework's TagEngine (femas-common): whether the conditions of a rule
 * hold, for the current call or for given values.
 */

import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.common.tag.Tag;
import com.tencent.tsf.femas.common.tag.TagRule;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class TagEngine {

    /**
     * Whether every condition holds for the current call. A field is looked up in the current
     * tags, then in the RPC info (e.g. source.service.name), then in the system tags.
     */
    public static boolean checkRuleHitByCurrentTags(TagRule tagRule) {
        Map<String, String> tags = ContextFactory.getContextInstance().getCurrentTags();
        return checkRuleHit(tagRule, field -> {
            String value = tags.get(field);
            if (value == null) {
                value = Context.getRpcInfo().get(field);
            }
            return value == null ? Context.getSystemTag(field) : value;
        });
    }

    /**
     * Whether every condition holds for the values the function gives (e.g. an instance's
     * metadata). Operators: EQUAL, NOT_EQUAL, IN and NOT_IN (comma-separated values), REGEX.
     */
    public static boolean checkRuleHit(TagRule tagRule, Function<String, String> values) {
        for (Tag tag : tagRule.getTags()) {
            if (!matches(tag.getTagOperator(), tag.getTagValue(), values.apply(tag.getTagField()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(String operator, String expected, String actual) {
        switch (operator) {
            case "EQUAL":
                return Objects.equals(expected, actual);
            case "NOT_EQUAL":
                return !Objects.equals(expected, actual);
            case "IN":
                return actual != null && Arrays.asList(expected.split(",")).contains(actual);
            case "NOT_IN":
                return actual == null || !Arrays.asList(expected.split(",")).contains(actual);
            case "REGEX":
                return actual != null && actual.matches(expected);
            default:
                return false;
        }
    }
}
