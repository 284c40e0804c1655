package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request transformer's arguments: request headers, query parameters and cookies to set on
 * the forwarded request, each a JSON object of names and values (e.g. headerJson
 * {"x-channel":"gateway"}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReqTransformerPluginInfo extends PluginInfo {

    private String headerJson;
    private String queryParamJson;
    private String cookieJson;

    public String getHeaderJson() {
        return headerJson;
    }

    public void setHeaderJson(String headerJson) {
        this.headerJson = headerJson;
    }

    public String getQueryParamJson() {
        return queryParamJson;
    }

    public void setQueryParamJson(String queryParamJson) {
        this.queryParamJson = queryParamJson;
    }

    public String getCookieJson() {
        return cookieJson;
    }

    public void setCookieJson(String cookieJson) {
        this.cookieJson = cookieJson;
    }

    @Override
    public void check() {
        super.check();
        toPayload();
    }

    /**
     * What the plugin hands on; one value per query parameter.
     */
    public PluginPayload toPayload() {
        PluginPayload pluginPayload = new PluginPayload();
        pluginPayload.setRequestHeaders(toMap(headerJson, "headerJson"));
        Map<String, String[]> parameterMap = new LinkedHashMap<>();
        toMap(queryParamJson, "queryParamJson").forEach((name, value) -> parameterMap.put(name, new String[]{value}));
        pluginPayload.setParameterMap(parameterMap);
        pluginPayload.setRequestCookies(toMap(cookieJson, "cookieJson"));
        return pluginPayload;
    }
}
