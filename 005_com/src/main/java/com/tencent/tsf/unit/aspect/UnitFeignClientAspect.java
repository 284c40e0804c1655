/*
 * Intercepts calls on Feign client interfaces that carry TsfUnitRule on the method or on the type,
 * and before each call runs the rule generator named by that annotation to produce routing tags.
 * The generator class is loaded and instantiated once per distinct method signature and cached in
 * a concurrent map. Its generateRule(Method, Object[]) is then invoked reflectively with the
 * called method and its arguments. Returned tags go into TsfUnitContext before the Feign call
 * proceeds, and the after advice strips unit-scene tags and the transfer URL from the shared
 * TsfCoreContext once the call ends.
 */
package com.tencent.tsf.unit.aspect;

import com.tencent.tsf.unit.TsfUnitContext;
import com.tencent.tsf.unit.annotation.TsfUnitRule;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;

/**
 * TSF unit 切面
 */
@Component
@Aspect
public class UnitFeignClientAspect {

    private static final Logger LOG = LoggerFactory.getLogger(UnitFeignClientAspect.class);

    /**
     * Keyed by the string built in the around advice; each value holds a generator instance plus
     * its generateRule method, so one generator is shared by every later call to the same Feign
     * method.
     */
    private Map<String, UnitRuleGenerateMethod> unitRuleMethodMap = new ConcurrentHashMap<>();

    public UnitFeignClientAspect() {
        LOG.info("init UnitFeignClientAspect");
    }

    /**
     * Matches methods of a FeignClient-annotated type when that type also carries TsfUnitRule or
     * when the method itself does; the body only logs and serves as the named pointcut for both
     * advices.
     */
    @Pointcut("@within(org.springframework.cloud.openfeign.FeignClient) && ((@within(com.tencent.tsf.unit.annotation.TsfUnitRule) && (args(..))) || @annotation(com.tencent.tsf.unit.annotation.TsfUnitRule))")
    public void performFeignMethod() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("pointCut performFeignMethod");
        }
    }

    @Around("performFeignMethod()")
    public Object aroundTsfUnitRule(ProceedingJoinPoint joinPoint) {
        try {
            MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
            Method pointMethod = methodSignature.getMethod();
            String pointClassName = methodSignature.getDeclaringTypeName();
            int methodParamCount = pointMethod.getParameterCount();
            // For method get(String, int) on com.x.Api the key is "com.x.Api_get_2_[class
            // java.lang.String, int]", so overloads with the same name get separate entries.
            String unitRuleMethodKey = pointClassName + "_" + pointMethod.getName() + "_" + methodParamCount
                    + "_" + Arrays.toString(pointMethod.getParameterTypes());
            Method ruleGenerateMethod = null;
            Object ruleGenerateInstance = null;
            // containsKey followed by get is not atomic, but entries are only ever added, so a hit
            // stays valid.
            if (unitRuleMethodMap.containsKey(unitRuleMethodKey)) {
                UnitRuleGenerateMethod unitRuleGenerateMethod = unitRuleMethodMap.get(unitRuleMethodKey);
                ruleGenerateMethod = unitRuleGenerateMethod.getRuleGenerateMethod();
                ruleGenerateInstance = unitRuleGenerateMethod.getRuleGenerateInstance();
            } else {
                // 先查看方法的注解信息
                TsfUnitRule tsfUnitRule = methodSignature.getMethod().getAnnotation(TsfUnitRule.class);
                // 方法没有，则取类的注解
                if (tsfUnitRule == null) {
                    // No method-level annotation means the match came from the type, so the
                    // declaring type is loaded by name to read its annotation.
                    Class<?> pointCutClass = Class.forName(pointClassName);
                    tsfUnitRule = pointCutClass.getAnnotation(TsfUnitRule.class);
                }
                // The named class needs a public no-argument constructor and must itself declare
                // generateRule(Method, Object[]); getDeclaredMethod does not find one inherited
                // from a superclass.
                Class<?> ruleGenerateClazz = Class.forName(tsfUnitRule.ruleGenerator());
                ruleGenerateInstance = ruleGenerateClazz.getConstructor().newInstance();
                ruleGenerateMethod = ruleGenerateClazz.getDeclaredMethod("generateRule", Method.class, Object[].class);
                UnitRuleGenerateMethod unitRuleGenerateMethod = new UnitRuleGenerateMethod();
                unitRuleGenerateMethod.setRuleGenerateInstance(ruleGenerateInstance);
                unitRuleGenerateMethod.setRuleGenerateMethod(ruleGenerateMethod);
                // If another thread cached an entry first, this call still uses its own freshly
                // built instance while the map keeps the earlier one.
                unitRuleMethodMap.putIfAbsent(unitRuleMethodKey, unitRuleGenerateMethod);
            }
            Object result = ruleGenerateMethod.invoke(ruleGenerateInstance, pointMethod, joinPoint.getArgs());
            if (LOG.isDebugEnabled()) {
                LOG.debug("[tsf-unit] AroundTsfUnitRule:" + result);
            }
            // A null result adds no tags; any other value must be a Map<String, String>, or the
            // cast throws and the call fails through the catch below.
            if (result != null) {
                TsfUnitContext.putTags((Map<String, String>) result);
            }
            // Proceeds only after the tags are stored, so the outgoing request can see them.
            return joinPoint.proceed();
        } catch (Throwable e) {
            LOG.error("[tsf-unit] Call feign method exception:", e);
            // Failures in rule lookup, rule generation and the Feign call itself are logged and
            // then rethrown unchanged, so callers see the original exception type.
            return UnitFeignClientAspect.<RuntimeException>rethrow(e);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave a method that declares none; T is
     * bound to RuntimeException at the call site, so nothing is wrapped and no value is ever
     * returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> Object rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Runs after the call returns or throws. It drops the unit-scene tags and the transfer URL so they
     * do not carry over to later calls sharing this context.
     */
    @After("performFeignMethod()")
    public void afterReturningTsfUnitRule() throws Throwable {
        TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
        List<Tag> unitTags = tsfCoreContext.getTags(Tag.Scene.UNIT);
        List<Tag> allTags = tsfCoreContext.getTags();
        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] Before clear unit tags, allTags:{}", allTags);
        }
        // Removes from allTags every element equal to one in the unit-scene list, leaving tags of
        // other scenes in place.
        allTags.removeAll(unitTags);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] After clear unit tags, allTags:{}", allTags);
        }
        tsfCoreContext.removeTransferUrl();
        // Stores the cleared context back in the holder.
        TsfCoreContextHolder.set(tsfCoreContext);
    }
}
