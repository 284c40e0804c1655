/*
 * Validates an incoming request against its API group. signCheck reads the x-mg-* headers and
 * checks the secret id, the nonce, the secret's status and expiry, and the request signature,
 * throwing TsfGatewayException at the first check that fails. pluginCheck runs each plugin bound
 * to the request and collects their payloads. Both read only from the GatewayRequestContext they
 * are given, and neither keeps state between calls. pluginCheck also depends on the GatewayEngine
 * singleton holding a plugin repository, because it looks up each plugin by id there.
 */
package com.tencent.tsf.gateway.core;

import com.tencent.tsf.gateway.core.constant.AuthMode;
import com.tencent.tsf.gateway.core.constant.CommonStatus;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.Group;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.core.model.GroupSecret;
import com.tencent.tsf.gateway.core.model.PluginDetail;
import com.tencent.tsf.gateway.core.model.PluginInfo;
import com.tencent.tsf.gateway.core.model.PluginPayload;
import com.tencent.tsf.gateway.core.plugin.GatewayPluginFactory;
import com.tencent.tsf.gateway.core.plugin.IGatewayPlugin;

import java.lang.invoke.MethodHandles;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.GregorianChronology;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.consts.TsfAlgType;
import org.springframework.tsf.core.util.TsfSignUtil;

public class AuthCheckUtil {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Checks run in a fixed order, and each failure has its own error. Missing headers give bad
     * request before the group's secrets are read. An unknown or expired secret gives auth failed,
     * and a disabled secret gives bad request. If every check passes, the method returns normally
     * with no value.
     */
    public static void signCheck(GatewayRequestContext requestContext) {
        Group group = requestContext.getGroup();
        GroupApi groupApi = requestContext.getGroupApi();
        TsfGatewayRequest gatewayRequest = requestContext.getGatewayRequest();

        String secretId = gatewayRequest.getHeader("x-mg-secretid");
        String nonce = gatewayRequest.getHeader("x-mg-nonce");
        String traceId = requestContext.getRequestId();

        // String.valueOf on a non-null String returns that same string, so this is an empty-string
        // test: a header sent as "" fails here just like an absent one.
        if (secretId == null || StringUtils.isEmpty(String.valueOf(secretId))) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_BAD_REQUEST, "RequestHeader x-mg-secretid is required");
        }
        if (nonce == null || StringUtils.isEmpty(String.valueOf(nonce))) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_BAD_REQUEST, "RequestHeader x-mg-nonce is required");
        }

        List<GroupSecret> secretList = group.getSecretList();
        // A group with no secrets rejects every caller before the supplied id is compared with
        // anything.
        if (secretList == null || secretList.size() == 0) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_FAILED, "GroupSecret Not Found");
        }

        // 判断secrets是否存在
        GroupSecret secret = null;
        boolean expired;
        // This is a linear scan, and if two secrets share an id the first one in the list wins.
        for (GroupSecret groupSecret : secretList) {
            if (secretId.equals(groupSecret.getSecretId())) {
                secret = groupSecret;
                break;
            }
        }
        if (secret == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_FAILED, "GroupSecret Not Found");
        }
        if (CommonStatus.DISABLED.getStatus().equals(secret.getStatus())) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_BAD_REQUEST, "GroupSecret Invalid");
        }
        // 判断过期 先判断秘钥
        try {
            String expiredTime = secret.getExpiredTime();

            // The stored expiry text, for example "2030-01-01 00:00:00", is read as wall-clock
            // time in Asia/Shanghai. The comparison below uses epoch milliseconds, so only the
            // zone used for parsing affects the result, not the zone of the current time.
            DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            FastDateFormat simpleDateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss",
                    TimeZone.getTimeZone("Asia/Shanghai"), Locale.SIMPLIFIED_CHINESE);

            // Text that does not match yyyy-MM-dd HH:mm:ss throws ParseException, which is
            // reported as an auth error rather than as an expired secret.
            Date expiredDate = simpleDateFormat.parse(expiredTime);
            Date nowDate = DateTime.now(GregorianChronology.getInstance(dateTimeZone)).toDate();
            // The test is strictly less-than, so a secret whose expiry equals the current
            // millisecond still counts as valid.
            expired = expiredDate.getTime() < nowDate.getTime();
        } catch (ParseException e) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_ERROR, "Decrypt GroupSecret Error");
        }

        if (expired) {
            logger.error("[tsf-gateway][" + traceId + "] security check secret is expired");
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_FAILED, "GroupSecret Expired");
        }
        // 签字校验
        String alg = gatewayRequest.getHeader("x-mg-alg");
        String clientSign = gatewayRequest.getHeader("x-mg-sign");

        // A null algorithm is only rejected inside the try block below. That block is reached only
        // when the group's auth mode resolves, so an absent or unrecognised x-mg-alg is not
        // checked when the mode is unknown.
        final TsfAlgType algType = TsfAlgType.getSecurityCode(alg);

        String authMode = group.getAuthMode();
        AuthMode authType = AuthMode.getMode(authMode);
        // When the group's auth mode maps to no AuthMode, the method returns here. By this point
        // the secret has been found, is enabled and is unexpired, but no signature comparison
        // takes place.
        if (authType == null) {
            return;
        }

        logger.debug("[tsf-gateway][" + traceId + "] security check, client sign: {}", clientSign);

        try {
            if (algType == null) {
                logger.error("[tsf-gateway][" + traceId + "] security check, x-mg-alg is required");
                throw new TsfGatewayException(TsfGatewayError.GATEWAY_BAD_REQUEST, "RequestHeader x-mg-alg is required");
            }

            if (StringUtils.isEmpty(clientSign)) {
                logger.error("[tsf-gateway][" + traceId + "] security check, client sign is empty: {}", clientSign);
                throw new TsfGatewayException(TsfGatewayError.GATEWAY_BAD_REQUEST, "RequestHeader x-mg-sign is empty");
            }

            // The expected signature is built only from the nonce, the secret id, the stored
            // secret key and the algorithm chosen by the client.
            final String serverSign = TsfSignUtil.generate(nonce, secretId, secret.getSecretKey(), algType);

            // The comparison is exact and case-sensitive, so a signature that differs only in
            // letter case or encoding fails.
            if (!clientSign.equals(serverSign)) {
                logger.error("[tsf-gateway][" + traceId + "] security check failed. groupContext: {}, path:{}, secretId: {}, clientSign: {}, serverSign: {}",
                        group.getGroupContext(), groupApi.getPath(), secretId, clientSign, serverSign);

                throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_FAILED, "RequestHeader x-mg-sign is wrong");

            }
        } catch (TsfGatewayException t) {
            // Gateway exceptions are rethrown unchanged so they keep their specific error codes.
            // Only other throwables, such as those from the signing call, become an internal
            // error.
            throw t;
        } catch (Throwable t) {
            logger.warn("[tsf-gateway][" + traceId + "] security check occur unknown exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "Unknown Internal Exception");
        }

    }

    /**
     * Returns one payload per bound plugin, in the order of the context's plugin details. When no
     * plugins are bound it returns an empty ArrayList. If an executor cannot be built for any
     * plugin, the call ends with an auth error and the payloads already collected are discarded.
     */
    public static List<PluginPayload> pluginCheck(GatewayRequestContext requestContext) {
        logger.debug("start plugin check");

        GatewayEngine engine = GatewayEngine.getEngine();
        if (engine == null) {
            // illegal
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "GatewayEngine Not Exist");
        }

        List<PluginPayload> pluginPayloadList = new ArrayList<>();

        List<PluginDetail> pluginDetails = requestContext.getPluginDetails();
        if (pluginDetails == null || pluginDetails.size() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("no plugin bind, go next");
            }
            return pluginPayloadList;
        }

        for (PluginDetail pluginDetail : pluginDetails) {

            // If the repository returns null for this id, pluginInfo.getType() throws inside the
            // try below. An unknown plugin id is therefore reported as the same build error.
            PluginInfo pluginInfo = engine.getConsulPluginInstanceRepo().getGatewayPluginInfo(pluginDetail.getId());
            if (logger.isDebugEnabled()) {
                logger.debug("pluginInfo is : {}", pluginInfo);
            }

            IGatewayPlugin gatewayPluginExecutor;
            try {
                gatewayPluginExecutor = GatewayPluginFactory.getGatewayPluginExecutor(pluginInfo.getType());
            } catch (Throwable t) {
                logger.error("build pluginExecute error", t);
                throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_ERROR, "build pluginExecute error");
            }

            // A null executor from the factory is treated exactly like a factory exception.
            if (gatewayPluginExecutor == null) {
                logger.error("can not find pluginExecutor");
                throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_ERROR, "build pluginExecute error");
            }

            // Exceptions thrown by invoke are not caught here and reach the caller unchanged.
            PluginPayload pluginPayload = gatewayPluginExecutor.invoke(pluginInfo, requestContext.getGatewayRequest());
            if (logger.isDebugEnabled()) {
                logger.debug("plugin invoke result: {}", pluginPayload);
            }

            // A null payload is still added, so on a normal return the list has exactly one entry
            // per plugin detail.
            pluginPayloadList.add(pluginPayload);
        }

        return pluginPayloadList;
    }

}
