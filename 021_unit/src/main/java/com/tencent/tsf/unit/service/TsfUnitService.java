/*
 * Decides for each request whether unit routing rules send it to another unit or to another TSF
 * instance, and records the outcome (destination TSF id, unit id, traffic type, transfer URL) in
 * the context returned by TsfCoreContextHolder.get(). On the calling side,
 * checkUnitRuleAndRecordDest matches the unit rule and returns a signed attribute map carrying a
 * nonce, an HMAC-SHA256 sign and the destination ids. On the gateway side,
 * checkUnitProxyRuleForGateway either reads an encoded attribute string with the same keys and
 * verifies namespace membership and signature, or matches the rule directly from the HTTP request.
 * Either way it returns a TsfUnitProxyInfo that says where to proxy. Both signing and verification
 * build their text with generateUnitSignPlainText, so a map produced here verifies only against
 * the same secret key. Requests for a different TSF id are redirected to that TSF's gateway, which
 * is looked up in the multi-cloud config held in the unit context map.
 */
package com.tencent.tsf.unit.service;

import com.fasterxml.jackson.core.type.TypeReference;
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
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.tsf.core.gateway.model.TsfMultiCloudUnitInfo;
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.tsf.core.util.TsfSignUtil;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;
import org.springframework.util.CollectionUtils;

public class TsfUnitService {

    private static Logger LOG = LoggerFactory.getLogger(TsfUnitService.class);
    /**
     * Values written with setDestTsfUnitType: intra-unit traffic, traffic to another namespace or
     * unit, and traffic to another TSF instance.
     */
    private static final String UNIT_TYPE = "unit";
    private static final String CROSS_UNIT_TYPE = "cross-unit";
    private static final String CROSS_TSF_TYPE = "cross-tsf";
    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE only on the first getInstance
     * call, and class initialization makes that creation happen once even under concurrent first
     * calls.
     */
    private static class TsfUnitServiceHolder {
        private static final TsfUnitService INSTANCE = new TsfUnitService();
    }

    private TsfUnitService() {
    }

    public static final TsfUnitService getInstance() {
        return TsfUnitServiceHolder.INSTANCE;
    }

    /**
     * Returns null whenever no transfer is needed: gateway mode, unit mode off, no rule hit, or
     * the destination namespace equals the current one. Otherwise it stores the transfer target
     * and traffic type in the core context and returns the signed attribute map.
     */
    public Map<String, String> checkUnitRuleAndRecordDest() {
        // The old transfer URL and service name are cleared first, so an early null return never
        // leaves a target recorded by an earlier call in the context.
        TsfCoreContextHolder.get().removeTransferUrl();
        TsfCoreContextHolder.get().removeTransferServiceName();

        // gateway mode is not handled here
        if(GatewayModeHolder.isGatewayMode()){
            return null;
        }

        if (!TsfUnitManager.isOpenUnit()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[tsf-unit] CheckUnitRuleAndRecordDest isOpenUnit return false, namespaceId:{}", TsfContext.getNamespaceId());
            }
            return null;
        }

        String namespaceId = TsfContext.getNamespaceId();
        // A null service name is passed, so the rule lookup is keyed by namespace alone. An
        // untagged non-gateway request gives null here, while a failed match on a tagged request
        // throws TsfUnitException.
        TsfUnitRuleItemInfo unitRuleItemInfo = checkHitTsfUnitRule(namespaceId, null);
        // A request that carries no unit rule is marked as plain unit traffic and is not
        // redirected.
        if (unitRuleItemInfo == null) {
            TsfCoreContextHolder.get().setDestTsfUnitType(UNIT_TYPE);
            return null;
        }

        // intra-unit access, no transfer is required
        String destNamespaceId = unitRuleItemInfo.getDestNamespaceId();
        if (namespaceId.equals(destNamespaceId)) {
            TsfCoreContextHolder.get().setDestTsfUnitType(UNIT_TYPE);
            return null;
        }

        // get transfer url
        TsfUnitInfo tsfUnitInfo = TsfUnitManager.getUnitInfo(TsfContext.getNamespaceId()).get(0);
        String serverName = tsfUnitInfo.getServiceName();
        String transferUrl = "http://" + serverName;
        TsfCoreContextHolder.get().setTransferUrl(transferUrl);
        TsfCoreContextHolder.get().setTransferServiceName(serverName);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] CheckUnitRuleAndRecordDest unit request transfer to url:{}", transferUrl);
        }

        // set destTsfId
        String destTsfId = unitRuleItemInfo.getDestTsfId();
        TsfCoreContextHolder.get().setDestTsfId(destTsfId);

        // set destUnitId
        TsfUnitNamespaceInfo tsfUnitNamespaceInfo = TsfUnitManager.getMultiCloudNamespaceInfo(destTsfId, destNamespaceId);
        // The unit id is recorded only when multi-cloud namespace info exists for this TSF and
        // namespace pair. Otherwise the context keeps whatever unit id it already had.
        if (tsfUnitNamespaceInfo != null){
            TsfCoreContextHolder.get().setDestTsfUnitId(tsfUnitNamespaceInfo.getUnitId());
        }

        // request traffic type
        String tsfId = TsfUnitCoreUtil.getSelfTsfId();
        // Example: self TSF id "tsf-a" and destination "tsf-b" gives cross-tsf. If either id is
        // empty, or both are equal, the type is cross-unit, because the namespaces already differ
        // at this point.
        if (StringUtils.isNotEmpty(destTsfId) && StringUtils.isNotEmpty(tsfId) && !tsfId.equals(destTsfId)){
            TsfCoreContextHolder.get().setDestTsfUnitType(CROSS_TSF_TYPE);
        }else {
            TsfCoreContextHolder.get().setDestTsfUnitType(CROSS_UNIT_TYPE);
        }

        String destNamespaceName = unitRuleItemInfo.getDestNamespaceName();
        // get primary unit secretKey for generate sign
        String secretKey = tsfUnitInfo.getUnitSecretList().get(0).getSecretKey();
        return generateUnitReqAttrMap(destTsfId, destNamespaceId, destNamespaceName, secretKey);
    }

    /**
     * Returns the rule item that TsfUnitInterceptUtil stores in TSF_UNIT_RULE_ITEM_THREADLOCAL
     * when it reports a hit. On a miss it returns null only for untagged non-gateway requests and
     * throws otherwise.
     */
    private TsfUnitRuleItemInfo checkHitTsfUnitRule(String namespaceId, String serviceName) {
        try {
            boolean isHitUnitRule = TsfUnitInterceptUtil.checkRequestHitTsfUnitRule(namespaceId, serviceName);
            if (!isHitUnitRule) {
                List<Tag> requestUnitTags = TsfUnitInterceptUtil.getRequestTagList();

                // Non-gateway type applications do not need to exception caused by missing tags
                if (!GatewayModeHolder.isGatewayApplication() && CollectionUtils.isEmpty(requestUnitTags)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[tsf-unit] CheckHitTsfUnitRule requestUnitTags is null and is not gateway application, this request is treated as a non-unit request");
                    }
                    return null;
                }
                List<TsfUnitRuleInfo> unitRuleInfos = TsfUnitInterceptUtil.getUnitRuleInfoList(namespaceId, serviceName);
                String errorTipsMsg = "unit rule is not exists or not hit rule info";
                LOG.error("[tsf-unit] CheckHitTsfUnitRule checkRequestHitTsfUnitRule {}, self namespaceId:{}, serviceName:{}, requestUnitTags:{}, unitRuleInfos:{}",
                        errorTipsMsg, namespaceId, serviceName, requestUnitTags, unitRuleInfos);
                // The rule list is fetched only to enrich the error log; the request is rejected
                // either way.
                throw new TsfUnitException(errorTipsMsg);
            }

            TsfUnitRuleItemInfo unitRuleItemInfo = TsfUnitContextHolder.TSF_UNIT_RULE_ITEM_THREADLOCAL.get();
            if (LOG.isDebugEnabled()) {
                LOG.debug("[tsf-unit] CheckHitTsfUnitRule get unitRuleItemInfo from TSF_UNIT_RULE_ITEM_THREADLOCAL:{}", unitRuleItemInfo);
            }
            return unitRuleItemInfo;
        } finally {
            // The thread-local is removed on every exit, including the throw above, so a pooled
            // thread cannot hand a stale rule item to its next request.
            TsfUnitContextHolder.TSF_UNIT_RULE_ITEM_THREADLOCAL.remove();
        }
    }

    /**
     * A non-blank unitAttr takes the path that trusts a signed attribute string and verifies it. A
     * blank one makes the gateway match the rule itself from the request. Returns null when
     * gateway unit mode is off.
     */
    public TsfUnitProxyInfo checkUnitProxyRuleForGateway(String unitAttr) {
        if (!TsfUnitManager.isGatewayModeOpenUnit()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[tsf-unit] CheckUnitProxyRuleForGateway isGatewayModeOpenUnit return false, unitAttr:{}", unitAttr);
            }
            return null;
        }
        if (StringUtils.isNotBlank(unitAttr)) {
            return checkUnitFromFeignOrRestTemplate(unitAttr);
        } else {
            return checkUnitFromHttp();
        }
    }

    /**
     * Unlike the caller path, this lookup includes the service name. The result is null when no
     * rule hit, a gateway-redirect info for another TSF, or an MS_UNIT_PROXY info for the matched
     * namespace.
     */
    private TsfUnitProxyInfo checkUnitFromHttp() {
        String namespaceId = TsfContext.getNamespaceId();
        String serviceName = TsfContext.getServiceName();
        TsfUnitRuleItemInfo tsfUnitRuleItemInfo = checkHitTsfUnitRule(namespaceId, serviceName);
        if (tsfUnitRuleItemInfo == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[tsf-unit] CheckUnitFromHttp tsfUnitRuleItemInfo is null namespaceId:{}, serviceName:{}", namespaceId, serviceName);
            }
            TsfCoreContextHolder.get().setDestTsfUnitType(UNIT_TYPE);
            return null;
        }
        String tsfId = TsfUnitCoreUtil.getSelfTsfId();
        String destTsfId = tsfUnitRuleItemInfo.getDestTsfId();
        String destNamespaceId = tsfUnitRuleItemInfo.getDestNamespaceId();
        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] CheckUnitFromHttp destTsfId:{}, selfTsfId:{}, destNamespaceId:{}", destTsfId, tsfId, destNamespaceId);
        }

        TsfCoreContextHolder.get().setDestTsfId(destTsfId);

        TsfUnitNamespaceInfo tsfUnitNamespaceInfo = TsfUnitManager.getMultiCloudNamespaceInfo(destTsfId, destNamespaceId);
        if (tsfUnitNamespaceInfo != null){
            TsfCoreContextHolder.get().setDestTsfUnitId(tsfUnitNamespaceInfo.getUnitId());
        }

        // Example: destination "ns-2" with upstream "ns-1" gives cross-unit. A differing TSF id
        // also gives cross-unit here, but the check below then overwrites it with cross-tsf.
        if (StringUtils.isNotEmpty(destNamespaceId) && StringUtils.isNotEmpty(TsfContext.getUpstreamNamespaceId()) && !destNamespaceId.equals(TsfContext.getUpstreamNamespaceId())){
            TsfCoreContextHolder.get().setDestTsfUnitType(CROSS_UNIT_TYPE);
        }else if (StringUtils.isNotEmpty(tsfId) && StringUtils.isNotEmpty(destTsfId) && !tsfId.equals(destTsfId)){
            TsfCoreContextHolder.get().setDestTsfUnitType(CROSS_UNIT_TYPE);
        }else {
            TsfCoreContextHolder.get().setDestTsfUnitType(UNIT_TYPE);
        }

        // Same TSF id comparison as the branch above. It runs after the type is set, so cross-tsf
        // always wins when both TSF ids are present and differ.
        if (StringUtils.isNotEmpty(destTsfId) && StringUtils.isNotEmpty(tsfId) && !destTsfId.equals(tsfId)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[tsf-unit] CheckUnitFromHttp unit gateway self is not target, tsfId:{}, destTsfId:{}", tsfId, destTsfId);
            }
            TsfCoreContextHolder.get().setDestTsfUnitType(CROSS_TSF_TYPE);
            return setDestTsfGatewayInfo(destTsfId);
        }

        // Local TSF: only the namespace is set and no service name, so the gateway proxies by
        // namespace.
        TsfUnitProxyInfo tsfUnitProxyInfo = new TsfUnitProxyInfo();
        tsfUnitProxyInfo.setUnitType(UnitTypeEnum.MS_UNIT_PROXY.getType());
        tsfUnitProxyInfo.setDestNamespaceId(destNamespaceId);
        tsfUnitProxyInfo.setDestNamespaceName(tsfUnitRuleItemInfo.getDestNamespaceName());

        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] CheckUnitFromHttp unit gateway request set tsfUnitProxyInfo:{}", JacksonSerializer.serializer.serialize(tsfUnitProxyInfo));
        }
        return tsfUnitProxyInfo;
    }

    /**
     * unitAttr is URL-decoded as UTF-8 and then parsed as a JSON object whose keys match those
     * written by generateUnitReqAttrMap. Any decode or parse failure becomes a TsfUnitException,
     * and the cause is not attached.
     */
    private TsfUnitProxyInfo checkUnitFromFeignOrRestTemplate(String unitAttr) {
        Map<String, Object> unitAttrMap;
        try {
            unitAttrMap = JacksonSerializer.serializer.deserialize(URLDecoder.decode(unitAttr, StandardCharsets.UTF_8.name()), new TypeReference<Map<String, Object>>() {
            });
            if (LOG.isDebugEnabled()) {
                LOG.debug("[tsf-unit] CheckUnitFromFeignOrRestTemplate tsfCoreContext setUnitDestInfo, unitAttrMap:{}", unitAttrMap);
            }
        } catch (Exception e) {
            String errorTipsMsg = "unit attr decodeURL or deserialize occur error";
            LOG.error("[tsf-unit] CheckUnitFromFeignOrRestTemplate {}, unitAttr:{}", errorTipsMsg, unitAttr);
            throw new TsfUnitException(errorTipsMsg);
        }

        String tsfId = TsfUnitCoreUtil.getSelfTsfId();
        // A missing key yields null. A non-string JSON value makes this cast throw
        // ClassCastException.
        String destTsfId = (String) unitAttrMap.get("tsf-unit-dest-tsf-id");
        String destNamespaceId = (String) unitAttrMap.get("tsf-unit-dest-namespace-id");

        TsfCoreContextHolder.get().setDestTsfId(destTsfId);
        TsfUnitNamespaceInfo tsfUnitNamespaceInfo = TsfUnitManager.getMultiCloudNamespaceInfo(destTsfId, destNamespaceId);
        if (tsfUnitNamespaceInfo != null){
            TsfCoreContextHolder.get().setDestTsfUnitId(tsfUnitNamespaceInfo.getUnitId());
        }

        // Traffic type is chosen by the same rules as in checkUnitFromHttp.
        if (StringUtils.isNotEmpty(destNamespaceId) && StringUtils.isNotEmpty(TsfContext.getUpstreamNamespaceId()) && !destNamespaceId.equals(TsfContext.getUpstreamNamespaceId())){
            TsfCoreContextHolder.get().setDestTsfUnitType(CROSS_UNIT_TYPE);
        }else if (StringUtils.isNotEmpty(tsfId) && StringUtils.isNotEmpty(destTsfId) && !tsfId.equals(destTsfId)){
            TsfCoreContextHolder.get().setDestTsfUnitType(CROSS_UNIT_TYPE);
        }else {
            TsfCoreContextHolder.get().setDestTsfUnitType(UNIT_TYPE);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] CheckUnitFromFeignOrRestTemplate destTsfId:{}, selfTsfId:{}", destTsfId, tsfId);
        }

        // Requests for another TSF are forwarded before the nonce and sign are read, so no
        // signature check happens on this path.
        if (StringUtils.isNotEmpty(destTsfId) && StringUtils.isNotEmpty(tsfId) && !destTsfId.equals(tsfId)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[tsf-unit] CheckUnitFromFeignOrRestTemplate unit gateway self is not target, tsfId:{}, destTsfId:{}", tsfId, destTsfId);
            }
            TsfCoreContextHolder.get().setDestTsfUnitType(CROSS_TSF_TYPE);
            return setDestTsfGatewayInfo(destTsfId);
        }

        String nonce = (String) unitAttrMap.get("tsf-unit-nonce");
        String reqSign = (String) unitAttrMap.get("tsf-unit-sign");

        String namespaceId = TsfContext.getNamespaceId();
        String serviceName = TsfContext.getServiceName();
        // The unit is looked up by both namespace and service name. get(0) throws
        // IndexOutOfBoundsException if none is registered.
        TsfUnitInfo tsfUnitInfo = TsfUnitManager.getUnitInfo(namespaceId, serviceName).get(0);
        List<TsfUnitNamespaceInfo> tsfUnitNamespaceList = tsfUnitInfo.getUnitNamespaceList();
        // The namespace is checked before the sign, so a destination outside the unit fails with
        // the namespace error even when the sign is wrong.
        checkValidNamespace(namespaceId, serviceName, destNamespaceId, tsfUnitNamespaceList);
        checkValidSign(namespaceId, destTsfId, destNamespaceId, nonce, reqSign, tsfUnitInfo);

        String destServiceName = (String) unitAttrMap.get("tsf-unit-dest-service-name");
        String destNamespaceName = (String) unitAttrMap.get("tsf-unit-dest-namespace-name");

        TsfUnitProxyInfo tsfUnitProxyInfo = new TsfUnitProxyInfo();
        // A signed request is routed to an explicit service taken from the attributes, unlike the
        // MS_UNIT_PROXY result of the HTTP path.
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
     * Builds a redirect to the gateway of destTsfId, using the multi-cloud unit info in the unit
     * context map. Throws TsfUnitException if that info is absent or if the matching gateway
     * config lacks a service name, namespace name or namespace id.
     */
    private TsfUnitProxyInfo setDestTsfGatewayInfo(String destTsfId) {

        //get multiCloud unitInfo
        Object unitMultiCloudUnitObject = TsfUnitCoreUtil.getUnitContextMap().get(TsfUnitCoreUtil.TSF_MULTI_CLOUD_UNIT_INFO);
        if(unitMultiCloudUnitObject == null){
            String errorTipsMsg = "multiCloud unitInfo is null";
            LOG.error("[tsf-unit] CheckUnitFromFeignOrRestTemplate setDestTsfGatewayInfo {}", errorTipsMsg);
            throw new TsfUnitException(errorTipsMsg);
        }

        // The context map value is cast directly; any other type stored under this key throws
        // ClassCastException.
        TsfMultiCloudUnitInfo tsfMultiCloudUnitInfo = (TsfMultiCloudUnitInfo)unitMultiCloudUnitObject;
        List<TsfMultiCloudUnitInfo.TsfUnitGatewayConfig> tsfUnitGatewayConfigs = tsfMultiCloudUnitInfo.getUnitGatewayConfigs();
        String  destServiceName = null;
        String  destNamespaceName = null;
        String  destNamespaceId =null;
        // Only the first config whose TSF id matches is used, and later duplicates are ignored.
        // When nothing matches, all three fields stay null and the check below throws.
        for (TsfMultiCloudUnitInfo.TsfUnitGatewayConfig tsfUnitGatewayConfig:tsfUnitGatewayConfigs){
            if(destTsfId.equals(tsfUnitGatewayConfig.getTsfId())){
                destServiceName = tsfUnitGatewayConfig.getServiceName();
                destNamespaceName = tsfUnitGatewayConfig.getNamespaceName();
                destNamespaceId = tsfUnitGatewayConfig.getNamespaceId();
                break;
            }
        }
        if(StringUtils.isEmpty(destServiceName)
                || StringUtils.isEmpty(destNamespaceName)
                || StringUtils.isEmpty(destNamespaceId)){
            String errorTipsMsg = "unit can not found destTsfId or incomplete information";
            LOG.error("[tsf-unit] SetDestTsfGatewayInfo destTsfId:{}, destNamespaceId:{}, destNamespaceName:{}, destServiceName:{}, exception: {}",
                    destTsfId, destNamespaceId, destNamespaceName, destServiceName, errorTipsMsg);
            throw new TsfUnitException(errorTipsMsg);
        }

        // transfer the request to the destination tsf gateway
        TsfUnitProxyInfo tsfUnitProxyInfo = new TsfUnitProxyInfo();
        tsfUnitProxyInfo.setUnitType(UnitTypeEnum.MS_UNIT_ROUTE.getType());
        // This flag tells the caller to send the request to the other TSF's gateway instead of to
        // a service inside this one.
        tsfUnitProxyInfo.setTransferToDestGateway(true);
        tsfUnitProxyInfo.setDestServiceName(destServiceName);
        tsfUnitProxyInfo.setDestNamespaceId(destNamespaceId);
        tsfUnitProxyInfo.setDestNamespaceName(destNamespaceName);

        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] SetDestTsfGatewayInfo unit gateway request set tsfUnitProxyInfo:{}",
                    JacksonSerializer.serializer.serialize(tsfUnitProxyInfo));
        }

        return tsfUnitProxyInfo;
    }

    /**
     * Rejects the request if the primary secret has expired or if the HMAC-SHA256 of the rebuilt
     * plain text differs from reqSign. It returns normally only when both checks pass.
     */
    private void checkValidSign(String namespaceId, String destTsfId, String destNamespaceId, String nonce, String reqSign, TsfUnitInfo tsfUnitInfo) {
        //get primary unit secretKey for generate sign
        TsfUnitSecretInfo tsfUnitSecretInfo = tsfUnitInfo.getUnitSecretList().get(0);
        String expiredTimeStr =  tsfUnitSecretInfo.getExpiredTime();
        if (StringUtils.isNotBlank(expiredTimeStr)) {
            // A blank expiredTime means no expiry check. Otherwise the text must match "yyyy-MM-dd
            // HH:mm:ss", and it is read in the JVM default time zone because no zone is given.
            FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
            Date expiredDate;
            try {
                expiredDate = dateFormat.parse(expiredTimeStr);
            } catch (ParseException e) {
                String errorTipsMsg = "decrypt unit secretKey expiredTime error";
                LOG.error("[tsf-unit] CheckValidSign {}, expiredTimeStr:{}", errorTipsMsg, expiredTimeStr, e);
                throw new TsfUnitException(errorTipsMsg);
            }
            long expiredTime =expiredDate.getTime();
            long nowTime = new Date().getTime();
            // The comparison is strict, so a key whose expiry equals the current millisecond is
            // still accepted.
            boolean expired = expiredTime < nowTime;
            if (expired) {
                String errorTipsMsg = "unit secretKey is expired";
                LOG.error("[tsf-unit] CheckValidSign {}, expiredTime:{}, nowTime:{}", errorTipsMsg, expiredTime, nowTime);
                throw new TsfUnitException(errorTipsMsg);
            }
        }

        String secretKey = tsfUnitSecretInfo.getSecretKey();
        String plainText = generateUnitSignPlainText(destTsfId, destNamespaceId, nonce);
        // Rebuilding the sign needs the nonce and ids exactly as the sender signed them; any
        // change in field order or separators breaks verification.
        String checkSign = TsfSignUtil.generate(plainText, secretKey, TsfAlgType.HMAC_SHA_256);
        // A missing sign (null reqSign) never equals the computed value, so it fails here.
        if (!checkSign.equals(reqSign)) {
            String errorTipsMsg = "unit sign verify failed";
            LOG.error("[tsf-unit] CheckValidSign {}, nonce:{}, namespaceId:{}, destNamespaceId:{}, reqSign:{}",
                    errorTipsMsg, nonce, namespaceId, destNamespaceId, reqSign);
            throw new TsfUnitException(errorTipsMsg);
        }
    }

    /**
     * Requires the destination namespace to be one of the namespaces configured for the unit. An
     * empty or null list is rejected before the scan.
     */
    private void checkValidNamespace(String namespaceId, String serviceName, String destNamespaceId, List<TsfUnitNamespaceInfo> tsfUnitNamespaceList) {
        if (CollectionUtils.isEmpty(tsfUnitNamespaceList))  {
            String errorTipsMsg = "unit rule is not available namespace, please check unit rule namespace config";
            LOG.error("[tsf-unit] CheckValidNamespace {}, namespaceId:{}, serviceName:{}", errorTipsMsg, namespaceId, serviceName);
            throw new TsfUnitException(errorTipsMsg);
        }

        boolean isContainsDestNs = false;
        // The scan has no early exit, but the result is the same as stopping at the first match.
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

    /**
     * Produces the attribute map the gateway later parses: a fresh nonce, its sign, and the
     * destination TSF id, namespace id and namespace name.
     */
    private Map<String, String> generateUnitReqAttrMap(String destTsfId,
                                                String destNamespaceId,
                                                String destNamespaceName,
                                                String secretKey) {
        // The nonce is the current time in milliseconds, for example "1234567890123", so two calls
        // in the same millisecond produce the same nonce.
        String nonce = String.valueOf(System.currentTimeMillis());
        String plainText = generateUnitSignPlainText(destTsfId, destNamespaceId, nonce);
        String sign = TsfSignUtil.generate(plainText, secretKey, TsfAlgType.HMAC_SHA_256);

        Map<String, String> unitMap = new HashMap<>();
        unitMap.put("tsf-unit-nonce", nonce);
        unitMap.put("tsf-unit-sign", sign);
        unitMap.put("tsf-unit-dest-tsf-id", destTsfId);
        unitMap.put("tsf-unit-dest-namespace-id", destNamespaceId);
        unitMap.put("tsf-unit-dest-namespace-name", destNamespaceName);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[tsf-unit] generateUnitReqAttrMap nonce:{}, destNamespaceId:{}, destNamespaceName:{}", nonce, destNamespaceId, destNamespaceName);
        }
        return unitMap;
    }

    /**
     * Example: nonce "123", destination TSF "tsf-b", namespace "ns-1" gives "Unit_123_tsf-b_ns-1".
     * With a blank TSF id the segment is dropped, giving "Unit_123_ns-1", so sender and verifier
     * must agree on whether the TSF id is blank.
     */
    private String generateUnitSignPlainText(String destTsfId, String destNamespaceId, String nonce) {
        if (StringUtils.isNotBlank(destTsfId)) {
            return "Unit" + "_"
                    + nonce + "_"
                    + destTsfId+ "_"
                    + destNamespaceId;
        }

        return "Unit" + "_"
                + nonce + "_"
                + destNamespaceId;
    }
}
