/*
 * Decides unit routing for a request in two roles that share one signing scheme. On the calling
 * side, checkUnitRuleAndRecordDest matches unit rules and writes the target unit's service into
 * the shared adaptor context. It then returns a signed attribute map holding a nonce, an
 * HMAC-SHA256 sign and the destination namespace id and name. On the gateway side,
 * checkUnitProxyRuleForGateway either matches plain HTTP traffic against unit rules or decodes
 * such a map and checks its destination namespace and signature before returning proxy info. Rule
 * matching hands its hit through a thread-local that is removed in a finally block after every
 * check.
 */
package com.tencent.tsf.unit.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.tencent.tsf.femas.adaptor.tsf.common.TsfAdaptorContext;
import com.tencent.tsf.femas.adaptor.tsf.governance.unit.ITsfUnitService;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.unit.context.TsfUnitContextHolder;
import com.tencent.tsf.unit.enums.UnitTypeEnum;
import com.tencent.tsf.unit.exception.TsfUnitException;
import com.tencent.tsf.unit.model.TsfUnitInfo;
import com.tencent.tsf.unit.model.TsfUnitNamespaceInfo;
import com.tencent.tsf.unit.model.TsfUnitRuleInfo;
import com.tencent.tsf.unit.model.TsfUnitRuleItemInfo;
import com.tencent.tsf.unit.model.TsfUnitSecretInfo;
import com.tencent.tsf.unit.model.proxy.TsfUnitProxyInfo;
import com.tencent.tsf.unit.sync.TsfUnitManager;
import com.tencent.tsf.unit.util.TsfUnitInterceptUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.consts.TsfAlgType;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.tsf.core.util.TsfSignUtil;
import org.springframework.util.CollectionUtils;

public class TsfUnitService implements ITsfUnitService {

    private static Logger LOG = LoggerFactory.getLogger(TsfUnitService.class);

    /**
     * Adaptor context fetched once when the class loads; checkUnitRuleAndRecordDest clears and
     * sets the transfer URL and service name on it.
     */
    private static volatile TsfAdaptorContext tsfAdaptorContext = (TsfAdaptorContext)ContextFactory.getContextInstance();

    /**
     * checkUnitRuleAndRecordDest 检查于记录单元路由
     *
     * @return 目标单元的unitAttrMap
     */
    @Override
    public Map<String, String> checkUnitRuleAndRecordDest() {
        // Clear transfer values before any early return, so a request that ends up with no unit
        // routing does not reuse a target recorded earlier.
        tsfAdaptorContext.removeTransferUrl();
        tsfAdaptorContext.removeTransferServiceName();
        // 判断是否使用了网关模式, 网关模式返回null
        if (GatewayModeHolder.isGatewayMode()) {
            return null;
        }
        // 判断客户端单元开关是否开启 为false 直接返回 null
        boolean isOpenUnit = TsfUnitManager.isOpenUnit();
        if (!isOpenUnit) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[tsf-unit] CheckUnitRuleAndRecordDest isOpenUnit return false, namespaceId:{}", TsfContext.getNamespaceId());
            }
            return null;
        }
        String namespaceId = TsfContext.getNamespaceId();

        // A null serviceName selects the non-gateway rule check; a null result means the request
        // is a non-unit request, while a miss on a tagged request throws TsfUnitException instead.
        TsfUnitRuleItemInfo unitRuleItemInfo = checkHitTsfUnitRule(namespaceId, null);
        if (unitRuleItemInfo == null) {
            return null;
        }

        String destNamespaceId = unitRuleItemInfo.getDestNamespaceId();
        // 目标单元为本单元时 不需要透传 直接返回 null
        if (namespaceId.equals(destNamespaceId)) {
            return null;
        }

        // Unit info is looked up by namespace only, unlike the gateway path, which also passes the
        // service name; only the first entry is used, and an empty list makes get(0) throw.
        TsfUnitInfo tsfUnitInfo = (TsfUnitInfo) TsfUnitManager.getUnitInfo(TsfContext.getNamespaceId()).get(0);

        // 记录当前单元要访问目标单元时 应该发给哪个service
        // 更新transferUrl和transferServiceName 这样框架的其他地方都能找到目标单元service了 不会去访问本单元服务
        String serverName = tsfUnitInfo.getServiceName();
        String transferUrl = "http://" + serverName;
        tsfAdaptorContext.setTransferUrl(transferUrl);
        tsfAdaptorContext.setTransferServiceName(serverName);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] CheckUnitRuleAndRecordDest unit request transfer to url:{}", transferUrl);
        }

        // 对当前请求设置属性 发到目标单元（透传）的请求会带上这些属性 目标单元根据这些属性鉴权
        String destNamespaceName = unitRuleItemInfo.getDestNamespaceName();
        // Only the first secret signs; the gateway verifies with the first secret of its own unit
        // info, so both lists must start with the same key for the sign to match.
        String secretKey = ((TsfUnitSecretInfo) tsfUnitInfo.getUnitSecretList().get(0)).getSecretKey();
        return generateUnitReqAttrMap(destNamespaceId, destNamespaceName, secretKey);
    }

    /**
     * checkHitTsfUnitRule 检查单元接口流量规则是否命中
     *
     * @param namespaceId 当前单元id
     * @param serviceName 当前服务的serviceName 非网关调用时传null
     * @return {@code TsfUnitRuleItemInfo 命中的单元规则}
     */
    private TsfUnitRuleItemInfo checkHitTsfUnitRule(String namespaceId, String serviceName) {
        try {
            // On a hit, the util is expected to have put the matched rule item into the
            // thread-local; it must be read here, before the finally block removes it.
            boolean isHitUnitRule = TsfUnitInterceptUtil.checkRequestHitTsfUnitRule(namespaceId, serviceName);
            if (isHitUnitRule) {
                TsfUnitRuleItemInfo unitRuleItemInfo = TsfUnitContextHolder.TSF_UNIT_RULE_ITEM_THREADLOCAL.get();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[tsf-unit] CheckHitTsfUnitRule get unitRuleItemInfo from TSF_UNIT_RULE_ITEM_THREADLOCAL:{}", unitRuleItemInfo);
                }
                return unitRuleItemInfo;
            } else {
                // Reached only on a miss: the request's unit tags decide whether this is plain
                // traffic or a failed unit request.
                List<Tag> requestUnitTags = TsfUnitInterceptUtil.getRequestTagList();
                // 如果不是网关 且 请求头中没有单元标签 应该属于非单元请求 判定不处理单元逻辑
                if (!GatewayModeHolder.isGatewayApplication() && CollectionUtils.isEmpty(requestUnitTags)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[tsf-unit] CheckHitTsfUnitRule requestUnitTags is null and is not gateway application, this request is treated as a non-unit request");
                    }
                    return null;
                }
                // Rule infos are fetched only to be logged alongside the failure.
                List<TsfUnitRuleInfo> unitRuleInfos = TsfUnitInterceptUtil.getUnitRuleInfoList(namespaceId, serviceName);
                String errorTipsMsg = "unit rule is not exists or not hit rule info";
                LOG.error("[tsf-unit] CheckHitTsfUnitRule checkRequestHitTsfUnitRule {}, self namespaceId:{}, serviceName:{}, requestUnitTags:{}, unitRuleInfos:{}", errorTipsMsg, namespaceId, serviceName, requestUnitTags, unitRuleInfos);
                throw new TsfUnitException(errorTipsMsg);
            }
        } finally {
            // 如果有ThreadLocal 则删除
            TsfUnitContextHolder.TSF_UNIT_RULE_ITEM_THREADLOCAL.remove();
        }
    }

    /**
     * checkUnitProxyRuleForGateway 检查单元网关流量规则
     *
     * @param unitAttr 单元属性信息
     * @return {@link TsfUnitProxyInfo} 单元网关返回的代理对象，return null时不走单元网关
     */
    public TsfUnitProxyInfo checkUnitProxyRuleForGateway(String unitAttr) {
        // 判断网关单元开关是否开启 为false 直接返回 null
        boolean isGatewayModeOpenUnit = TsfUnitManager.isGatewayModeOpenUnit();
        // A separate gateway-side switch from the client-side isOpenUnit check; when it is off, no
        // unit routing happens at the gateway.
        if (!isGatewayModeOpenUnit) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[tsf-unit] CheckUnitProxyRuleForGateway isGatewayModeOpenUnit return false, unitAttr:{}", unitAttr);
            }
            return null;
        }

        // 透传属性unitAttr不为空 则请求来自feign、resttemplate等 走另一条处理链路
        if (StringUtils.isNotBlank(unitAttr)) {
            return checkUnitFromFeignOrRestTemplate(unitAttr);
        } else {
            return checkUnitFromHttp();
        }
    }

    /**
     * 从http流量中检测单元 对应网关使用方式
     *
     * @return {@link TsfUnitProxyInfo} 单元网关返回的代理对象，return null时不走单元网关
     */
    private TsfUnitProxyInfo checkUnitFromHttp() {
        String namespaceId = TsfContext.getNamespaceId();
        String serviceName = TsfContext.getServiceName();
        // Passing the service name selects the gateway variant of the rule check; exceptions from
        // it propagate to the caller.
        TsfUnitRuleItemInfo tsfUnitRuleItemInfo = checkHitTsfUnitRule(namespaceId, serviceName);
        if (tsfUnitRuleItemInfo == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[tsf-unit] CheckUnitFromHttp tsfUnitRuleItemInfo is null namespaceId:{}, serviceName:{}", namespaceId, serviceName);
            }
            return null;
        }

        TsfUnitProxyInfo tsfUnitProxyInfo = new TsfUnitProxyInfo();
        // HTTP traffic gets the MS_UNIT_PROXY type and only the destination namespace; no
        // destination service name is set on this path.
        tsfUnitProxyInfo.setUnitType(UnitTypeEnum.MS_UNIT_PROXY.getType());
        tsfUnitProxyInfo.setDestNamespaceId(tsfUnitRuleItemInfo.getDestNamespaceId());
        tsfUnitProxyInfo.setDestNamespaceName(tsfUnitRuleItemInfo.getDestNamespaceName());
        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] CheckUnitFromHttp unit gateway request set tsfUnitProxyInfo:{}", JacksonSerializer.serializer.serialize(tsfUnitProxyInfo));
        }
        return tsfUnitProxyInfo;
    }

    /**
     * 从feign、resttemplate发起的流量中检测单元 对应网管使用方式
     *
     * @param unitAttr 单元属性信息
     * @return {@link TsfUnitProxyInfo} 单元网关返回的代理对象，return null时不走单元网关
     */
    private TsfUnitProxyInfo checkUnitFromFeignOrRestTemplate(String unitAttr) {
        // 解码并反序列化 获取map中的单元属性
        Map<String, String> unitAttrMap;
        try {
            // unitAttr must be URL-encoded JSON of string keys and values; any decode or parse
            // failure is turned into a TsfUnitException, and the cause is not logged.
            String json = URLDecoder.decode(unitAttr, StandardCharsets.UTF_8.name());
            unitAttrMap = (Map) JacksonSerializer.serializer.deserialize(json, new TypeReference<Map<String, String>>() {
            });
        } catch (Exception e) {
            String errorTipsMsg = "unit attr decodeURL or deserialize occur error";
            LOG.error("[tsf-unit] CheckUnitFromFeignOrRestTemplate {}, unitAttr:{}", errorTipsMsg, unitAttr);
            throw new TsfUnitException(errorTipsMsg);
        }
        // These keys must match the ones written by generateUnitReqAttrMap; a key missing from the
        // map comes back as null.
        String destNamespaceId = unitAttrMap.get("tsf-unit-dest-namespace-id");
        String nonce = unitAttrMap.get("tsf-unit-nonce");
        String reqSign = unitAttrMap.get("tsf-unit-sign");

        String namespaceId = TsfContext.getNamespaceId();
        String serviceName = TsfContext.getServiceName();

        // 校验目标namespaceId是否正确 以及签名是否正确
        TsfUnitInfo tsfUnitInfo = (TsfUnitInfo) TsfUnitManager.getUnitInfo(namespaceId, serviceName).get(0);
        List<TsfUnitNamespaceInfo> tsfUnitNamespaceList = tsfUnitInfo.getUnitNamespaceList();
        // 判断namespaceId合法性
        checkValidNamespace(namespaceId, serviceName, destNamespaceId, tsfUnitNamespaceList);
        // 判断签名合法性 以及秘钥是否过期
        checkValidSign(namespaceId, destNamespaceId, nonce, reqSign, tsfUnitInfo);

        String destServiceName = unitAttrMap.get("tsf-unit-dest-service-name");
        String destNamespaceName = unitAttrMap.get("tsf-unit-dest-namespace-name");
        TsfUnitProxyInfo tsfUnitProxyInfo = new TsfUnitProxyInfo();
        // Verified forwarded traffic gets the MS_UNIT_ROUTE type and, unlike the HTTP path, also
        // carries the destination service name from the map.
        tsfUnitProxyInfo.setUnitType(UnitTypeEnum.MS_UNIT_ROUTE.getType());
        tsfUnitProxyInfo.setDestServiceName(destServiceName);
        tsfUnitProxyInfo.setDestNamespaceId(destNamespaceId);
        tsfUnitProxyInfo.setDestNamespaceName(destNamespaceName);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] CheckUnitFromFeignOrRestTemplate unit gateway request set tsfUnitProxyInfo:{}", JacksonSerializer.serializer.serialize(tsfUnitProxyInfo));
        }
        return tsfUnitProxyInfo;
    }

    /**
     * Passes only if the first secret is not expired and the recomputed sign equals the sign in
     * the request; a blank expiry time skips the expiry check entirely.
     */
    private void checkValidSign(String namespaceId, String destNamespaceId, String nonce, String reqSign, TsfUnitInfo tsfUnitInfo) {
        // 取第一个秘钥来使用
        TsfUnitSecretInfo tsfUnitSecretInfo = (TsfUnitSecretInfo) tsfUnitInfo.getUnitSecretList().get(0);
        // 判断秘钥过期时间
        String expiredTimeStr = tsfUnitSecretInfo.getExpiredTime();
        if (StringUtils.isNotBlank(expiredTimeStr)) {
            // Expiry text must match the pattern exactly; text that cannot be parsed throws
            // TsfUnitException rather than being treated as no expiry.
            FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
            long expiredTime;
            try {
                Date expiredDate = dateFormat.parse(expiredTimeStr);
                expiredTime = expiredDate.getTime();
            } catch (ParseException e) {
                String errorTipsMsg = "decrypt unit secretKey expiredTime error";
                LOG.error("[tsf-unit] CheckValidSign {}, expiredTimeStr:{}", errorTipsMsg, expiredTimeStr, e);
                throw new TsfUnitException(errorTipsMsg);
            }
            long nowTime = new Date().getTime();
            // The comparison is strict, so a key whose expiry instant equals the current
            // millisecond still counts as valid.
            boolean expired = expiredTime < nowTime;
            if (expired) {
                String errorTipsMsg = "unit secretKey is expired";
                LOG.error("[tsf-unit] CheckValidSign {}, expiredTime:{}, nowTime:{}", errorTipsMsg, expiredTime, nowTime);
                throw new TsfUnitException(errorTipsMsg);
            }
        }

        // 验证签名是否正确
        String secretKey = tsfUnitSecretInfo.getSecretKey();
        // The plain text is rebuilt with the same helper the sender used, so both sides agree on
        // its layout; a null reqSign never equals the computed sign and fails.
        String plainText = generateUnitSignPlainText(destNamespaceId, nonce);
        String checkSign = TsfSignUtil.generate(plainText, secretKey, TsfAlgType.HMAC_SHA_256);
        if (!checkSign.equals(reqSign)) {
            String errorTipsMsg = "unit sign verify failed";
            LOG.error("[tsf-unit] CheckValidSign {}, nonce:{}, namespaceId:{}, destNamespaceId:{}, reqSign:{}, checkSign:{}", errorTipsMsg, nonce, namespaceId, destNamespaceId, reqSign, checkSign);
            throw new TsfUnitException(errorTipsMsg);
        }
    }

    /**
     * Throws TsfUnitException when the list is null or empty, or when no entry's namespace id
     * equals destNamespaceId.
     */
    private void checkValidNamespace(String namespaceId, String serviceName, String destNamespaceId, List<TsfUnitNamespaceInfo> tsfUnitNamespaceList) {
        if (CollectionUtils.isEmpty(tsfUnitNamespaceList)) {
            String errorTipsMsg = "unit rule is not available namespace, please check unit rule namespace config";
            LOG.error("[tsf-unit] CheckValidNamespace {}, namespaceId:{}, serviceName:{}", errorTipsMsg, namespaceId, serviceName);
            throw new TsfUnitException(errorTipsMsg);
        }

        boolean isContainsDestNs = false;
        // The loop scans every entry without breaking on a match; the outcome is the same either
        // way.
        for (TsfUnitNamespaceInfo tsfUnitNamespaceInfo : tsfUnitNamespaceList) {
            if (destNamespaceId.equals(tsfUnitNamespaceInfo.getNamespaceId())) {
                isContainsDestNs = true;
            }
        }
        if (!isContainsDestNs) {
            String errorTipsMsg = "unit rule namespaceList is not contains destNamespaceId, please check unit rule namespace config";
            LOG.error("[tsf-unit] CheckValidNamespace {}, namespaceId:{}, serviceName:{}", errorTipsMsg, namespaceId, serviceName);
            throw new TsfUnitException(errorTipsMsg);
        }
    }

    private Map<String, String> generateUnitReqAttrMap(String destNamespaceId, String destNamespaceName, String secretKey) {
        // The nonce is the sender's current time in milliseconds as a decimal string, and it also
        // goes into the signed text.
        String nonce = String.valueOf(System.currentTimeMillis());
        // 明文拼接顺序: Unit_ + nonce + _目标单元namespaceId
        String plainText = generateUnitSignPlainText(destNamespaceId, nonce);
        // The sign is HMAC-SHA256 over the plain text with the unit secret, so the gateway can
        // recompute and compare it in checkValidSign.
        String sign = TsfSignUtil.generate(plainText, secretKey, TsfAlgType.HMAC_SHA_256);
        // This map is the caller's result; the gateway reads it back as URL-encoded JSON through
        // the unitAttr parameter.
        Map<String, String> unitMap = new HashMap<>();
        unitMap.put("tsf-unit-nonce", nonce);
        unitMap.put("tsf-unit-sign", sign);
        unitMap.put("tsf-unit-dest-namespace-id", destNamespaceId);
        unitMap.put("tsf-unit-dest-namespace-name", destNamespaceName);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] generateUnitReqAttrMap nonce:{}, destNamespaceId:{}, destNamespaceName:{}", nonce, destNamespaceId, destNamespaceName);
        }
        return unitMap;
    }

    /**
     * Nonce 12345 and destination ns-a give Unit_12345_ns-a; changing this layout breaks
     * verification unless the sender and the gateway change together.
     */
    private String generateUnitSignPlainText(String destNamespaceId, String nonce) {
        return "Unit_" + nonce + "_" + destNamespaceId;
    }
}
