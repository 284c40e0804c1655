package com.tencent.tsf.example.provider;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The unit tags of a PeerClient call: its first argument as "user".
 */
public class UserUnitRuleGenerator {

    public Map<String, String> generateRule(Method method, Object[] args) {
        return Map.of("user", String.valueOf(args[0]));
    }
}
