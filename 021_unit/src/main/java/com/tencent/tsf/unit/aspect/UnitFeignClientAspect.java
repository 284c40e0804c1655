/*
 * Puts routing tags into the context around calls to Feign client methods that carry TsfUnitRule,
 * either on the method itself or on the client type. The rule generator class named by the
 * annotation is created once per method key and its generateRule(Method, Object[]) is called
 * reflectively with the call's method and arguments. The returned map goes into TsfUnitContext
 * before the call proceeds. The cache map is shared by all calls. After a normal return, the
 * after-returning advice removes the unit-scene tags and the transfer URL. After a failure, the
 * around advice stores the error and runs that cleanup itself, which rethrows it.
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
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.context.TsfErrorContextHolder;
import org.springframework.tsf.core.entity.Tag;

@Aspect
@Component
public class UnitFeignClientAspect {

    private static final Logger LOG = LoggerFactory.getLogger(UnitFeignClientAspect.class);

    /**
     * 缓存已处理的方法和封装类
     */
    private Map<String, UnitRuleGenerateMethod> unitRuleMethodMap = new ConcurrentHashMap<>();

    public UnitFeignClientAspect() {
        LOG.info("init UnitFeignClientAspect");
    }

    /**
     * Matches methods of FeignClient types that either sit in a type annotated with TsfUnitRule
     * (args(..) accepts any argument list) or are annotated with it themselves.
     */
    @Pointcut("@within(org.springframework.cloud.openfeign.FeignClient) && ((@within(com.tencent.tsf.unit.annotation.TsfUnitRule) && (args(..))) || @annotation(com.tencent.tsf.unit.annotation.TsfUnitRule))")
    public void performFeignMethod() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("pointCut performFeignMethod");
        }
    }

    /**
     * 通过切片进行Unit标签传递
     *
     * @param joinPoint
     */
    @Around("performFeignMethod()")
    public Object aroundTsfUnitRule(ProceedingJoinPoint joinPoint) throws Throwable {
        try {
            // Spring AOP advises only method executions, so the signature is always a
            // MethodSignature.
            MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();

            /**
             * 获取主方法
             */
            Method pointMethod = methodSignature.getMethod();
            // The declaring type name is needed again below to load the class when the annotation
            // is only on the type.
            String pointClassName = methodSignature.getDeclaringTypeName();
            int methodParamCount = pointMethod.getParameterCount();
            // Overloads are told apart by their parameter types, e.g.
            // "com.x.Api_get_2_[class java.lang.String, int]".
            String unitRuleMethodKey = pointClassName + "_" + pointMethod.getName() + "_" + methodParamCount
                    + "_" + Arrays.toString(pointMethod.getParameterTypes());

            Method ruleGenerateMethod = null;
            Object ruleGenerateInstance = null;
            /**
             * 看看是否处理过
             */
            if (unitRuleMethodMap.containsKey(unitRuleMethodKey)) {
                UnitRuleGenerateMethod unitRuleGenerateMethod = unitRuleMethodMap.get(unitRuleMethodKey);
                ruleGenerateMethod = unitRuleGenerateMethod.getRuleGenerateMethod();
                ruleGenerateInstance = unitRuleGenerateMethod.getRuleGenerateInstance();
            } else {
                /**
                 * 先查找方法上的单元化规则配置
                 */
                TsfUnitRule tsfUnitRule = methodSignature.getMethod().getAnnotation(TsfUnitRule.class);
                /**
                 * 当前没找到，则尝试取类上获取
                 */
                if (tsfUnitRule == null) {
                    // No method-level annotation means the pointcut matched through the type, so
                    // the class is loaded by name to read its annotation; if neither has it, the
                    // dereference below throws and ends in the catch block.
                    Class<?> pointCutClass = Class.forName(pointClassName);
                    tsfUnitRule = pointCutClass.getAnnotation(TsfUnitRule.class);
                }

                /**
                 * 获取规则生成类的执行方法和实例
                 */
                Class<?> ruleGenerateClazz = Class.forName(tsfUnitRule.ruleGenerator());
                // The generator needs a public no-argument constructor; any reflection failure
                // here is caught below like a call failure.
                ruleGenerateInstance = ruleGenerateClazz.getConstructor().newInstance();
                // getDeclaredMethod finds only a generateRule declared on the generator class
                // itself, not an inherited one, with exactly (Method, Object[]) parameters.
                ruleGenerateMethod = ruleGenerateClazz.getDeclaredMethod("generateRule", Method.class, Object[].class);

                /**
                 * 缓存结果
                 */
                UnitRuleGenerateMethod unitRuleGenerateMethod = new UnitRuleGenerateMethod();
                unitRuleGenerateMethod.setRuleGenerateInstance(ruleGenerateInstance);
                unitRuleGenerateMethod.setRuleGenerateMethod(ruleGenerateMethod);

                unitRuleMethodMap.putIfAbsent(unitRuleMethodKey, unitRuleGenerateMethod);
            }

            /**
             * 反射执行规则代码，获取标签
             */
            Object result = ruleGenerateMethod.invoke(ruleGenerateInstance, pointMethod, joinPoint.getArgs());
            if (LOG.isDebugEnabled()) {
                LOG.debug("[tsf-unit] AroundTsfUnitRule:" + result);
            }

            /**
             * 添加路由标签
             */
            if (result != null) {
                // The generator must return a Map<String, String>; any other type throws
                // ClassCastException into the catch block, and null adds no tags.
                TsfUnitContext.putTags((Map<String, String>) result);
            }

            // Tags are stored before proceeding so that they are in the context for the whole
            // Feign call.
            return joinPoint.proceed();
        } catch (Throwable e) {
            LOG.error("[tsf-unit] Call feign method exception:", e);
            // The error is stored for the cleanup below, which clears the tags and rethrows it:
            // Spring skips the after-returning advice when the call throws.
            TsfErrorContextHolder.get().putUnitError(e);
            afterReturningTsfUnitRule();
        }
        // Reached only if the cleanup does not throw.
        return null;
    }

    /**
     * Runs after a call that returns; the around advice calls it after a failed one.
     */
    @AfterReturning("performFeignMethod()")
    public void afterReturningTsfUnitRule() throws Throwable {
        /**
         * 清理标签
         */
        List<Tag> unitTags = TsfContextCore.getCurrentTags(Tag.Scene.UNIT);
        List<Tag> allTags = TsfCoreContextHolder.get().getTags();
        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] Before clear unit tags, allTags:{}", allTags);
        }
        // removeAll drops every entry of the full list that equals any unit-scene tag, leaving
        // tags of other scenes in place.
        allTags.removeAll(unitTags);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] After clear unit tags, allTags:{}", allTags);
        }

        /**
         * 清理直调跳转地址
         */
        TsfCoreContextHolder.get().removeTransferUrl();

        // An error stored by the around advice is rethrown here, so the Feign caller sees the
        // original exception and not the around advice's null result.
        Throwable unitError = TsfErrorContextHolder.get().getUnitError();
        if (unitError != null) {
            throw unitError;
        }
    }
}
