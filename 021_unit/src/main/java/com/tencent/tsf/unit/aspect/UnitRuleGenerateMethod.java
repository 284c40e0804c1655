/*
 * Mutable holder that pairs a reflected Method with the object it should be invoked on, so a rule
 * generator's method and its instance can be stored and retrieved together as one value.
 */
package com.tencent.tsf.unit.aspect;

import java.lang.reflect.Method;

/***
 * 缓存规则生成的方法及其实例.
 */
public class UnitRuleGenerateMethod {

    private Method ruleGenerateMethod;

    private Object ruleGenerateInstance;

    public Method getRuleGenerateMethod() {
        return ruleGenerateMethod;
    }

    public void setRuleGenerateMethod(Method ruleGenerateMethod) {
        this.ruleGenerateMethod = ruleGenerateMethod;
    }

    public Object getRuleGenerateInstance() {
        return ruleGenerateInstance;
    }

    public void setRuleGenerateInstance(Object ruleGenerateInstance) {
        this.ruleGenerateInstance = ruleGenerateInstance;
    }
}
