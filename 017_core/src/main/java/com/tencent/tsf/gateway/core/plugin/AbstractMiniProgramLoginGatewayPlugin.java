/*
 * Turns the login code that a mini-program client sends into a session by calling an outside login
 * service, then passes the user's ids on as request headers. invoke reads the code through
 * readCode and builds a GET URI from the configured login address plus the plugin's app id and
 * secret. It then runs codeToSession, inside a client span when tracing was given. Subclasses
 * supply only the tracing, the setting key and the default login address. One HTTP client with
 * fixed timeouts serves every call on an instance.
 */
package com.tencent.tsf.gateway.core.plugin;

import brave.Tracing;

import com.fasterxml.jackson.core.type.TypeReference;
import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.MiniProgramLoginPluginInfo;
import com.tencent.tsf.gateway.core.model.PluginInfo;
import com.tencent.tsf.gateway.core.model.PluginPayload;
import com.tencent.tsf.gateway.core.util.ConfigUtil;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.util.JacksonSerializer;

/**
 * 小程序登录插件: exchanges the login code that the mini-program client got for a session at the
 * login service (code to session: appid, secret, js_code, grant_type). With a session the request
 * goes on with the user's ids in request headers x-mg-openid, x-mg-unionid (when the service gives
 * one) and x-mg-session-key; otherwise it is refused. The login service's address is a setting.
 */
public abstract class AbstractMiniProgramLoginGatewayPlugin implements IGatewayPlugin {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Used for both the connect timeout and the socket read timeout, so a call can wait this long
     * to connect and again for each read.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * Null when no Tracing was passed, because GatewayPluginTracing.of maps null to null; invoke
     * checks this before opening a span.
     */
    private final GatewayPluginTracing tracing;

    /**
     * Serves both as the setting key for the login address and as the client span's name.
     */
    private final String loginUrlKey;

    private final String defaultLoginUrl;

    /**
     * Built once per plugin instance and reused for every request this instance handles.
     */
    private final CloseableHttpClient httpClient = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build())
            .build();

    /**
     * The Tracing may be null, in which case login calls run untraced.
     */
    protected AbstractMiniProgramLoginGatewayPlugin(Tracing tracing, String loginUrlKey, String defaultLoginUrl) {
        this.tracing = GatewayPluginTracing.of(tracing);
        this.loginUrlKey = loginUrlKey;
        this.defaultLoginUrl = defaultLoginUrl;
    }

    @Override
    public PluginPayload invoke(PluginInfo pluginInfo, TsfGatewayRequest tsfGatewayRequest) {
        MiniProgramLoginPluginInfo loginPluginInfo = (MiniProgramLoginPluginInfo) pluginInfo;
        // A missing or empty code stops the request here, before any call to the login service.
        String code = readCode(tsfGatewayRequest, loginPluginInfo.getCodeKeyName());
        if (StringUtils.isEmpty(code)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_REQUIRED, loginPluginInfo.getCodeKeyName());
        }
        Map<String, Object> session;
        try {
            // The base address is looked up on each call, falling back to defaultLoginUrl. For a
            // code of abc the query becomes appid, secret, js_code=abc and
            // grant_type=authorization_code, each encoded by URIBuilder.
            URI loginUri = new URIBuilder(ConfigUtil.getProperty(loginUrlKey, defaultLoginUrl))
                    .addParameter("appid", loginPluginInfo.getAppId())
                    .addParameter("secret", loginPluginInfo.getAppSecret())
                    .addParameter("js_code", code)
                    .addParameter("grant_type", "authorization_code")
                    .build();
            session = tracing == null ? codeToSession(loginUri) : tracing.inClientSpan(loginUrlKey, () -> codeToSession(loginUri));
        } catch (Exception e) {
            // Any failure here, whether a bad address, a timeout or a body that is not a JSON
            // object, ends in the same remote-request error; the cause is only logged.
            logger.error("login plugin {}: login service not answering", loginPluginInfo.getId(), e);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_REMOTE_REQUEST_INVALID, "Login Server Error");
        }
        // Only the presence of openid marks a successful login. An answer without it is logged
        // with its errcode and errmsg and refused as an auth failure.
        if (session.get("openid") == null) {
            logger.info("login plugin {}: login refused: {} {}", loginPluginInfo.getId(), session.get("errcode"), session.get("errmsg"));
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_FAILED, "Login Failed");
        }
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("x-mg-openid", String.valueOf(session.get("openid")));
        // unionid is optional, so its header is added only when the service returned one; the
        // openid and session-key headers are set on every successful login.
        if (session.get("unionid") != null) {
            requestHeaders.put("x-mg-unionid", String.valueOf(session.get("unionid")));
        }
        requestHeaders.put("x-mg-session-key", String.valueOf(session.get("session_key")));
        PluginPayload pluginPayload = new PluginPayload();
        pluginPayload.setRequestHeaders(requestHeaders);
        return pluginPayload;
    }

    private Map<String, Object> codeToSession(URI loginUri) throws Exception {
        // try-with-resources closes the response after its body is read. The HTTP status is not
        // inspected; the body is parsed as a JSON object whatever the status.
        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(loginUri))) {
            return JacksonSerializer.serializer.deserialize(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8),
                    new TypeReference<Map<String, Object>>() {
                    });
        }
    }

    /**
     * The code from its request header, else from the query parameter of the same name.
     */
    private static String readCode(TsfGatewayRequest tsfGatewayRequest, String codeKeyName) {
        Map<String, String> requestHeaders = tsfGatewayRequest.getRequestHeaders();
        // The header is looked up by the lower-cased name while the query parameter uses the name
        // as configured. For example, codeKeyName Code reads header code, else parameter Code.
        String code = requestHeaders == null ? null : requestHeaders.get(codeKeyName.toLowerCase());
        Map<String, String[]> parameterMap = tsfGatewayRequest.getParameterMap();
        // A header value wins over the query parameter; of a repeated parameter only the first
        // value is used, and an empty array is skipped.
        if (code == null && parameterMap != null && parameterMap.get(codeKeyName) != null && parameterMap.get(codeKeyName).length > 0) {
            code = parameterMap.get(codeKeyName)[0];
        }
        return code;
    }
}
