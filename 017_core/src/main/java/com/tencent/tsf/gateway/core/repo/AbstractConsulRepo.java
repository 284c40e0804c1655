/*
 * Keeps one kind of gateway data in sync between a Consul key/value prefix and a local JSON file.
 * load() long-polls Consul with the last seen index, merges every value under the prefix into one
 * result, and passes the serialized bytes to the subclass's saveAsFile. readLocalRepo and
 * writeLocalRepo read and write that file. init() requires this order: create the file, fill the
 * in-memory cache from it, then start the periodic sync. The index field is the only state kept
 * between load() calls.
 */
package com.tencent.tsf.gateway.core.repo;

import com.ecwid.consul.v1.ConsulRawClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.gateway.core.GatewayConfig;
import com.tencent.tsf.gateway.core.constant.GatewayConstant;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.GatewayRequest;
import com.tencent.tsf.gateway.core.model.GatewayResult;
import com.tencent.tsf.gateway.core.util.IdGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.util.JacksonSerializer;

public abstract class AbstractConsulRepo<T extends GatewayResult> implements IGatewayRepo {

    /**
     * Built from the runtime class, so log lines carry the subclass name rather than this base
     * class.
     */
    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final GatewayConfig gatewayConfig;
    /**
     * Consul index from the last response. It starts at -1, which a real Consul index never
     * equals, so the first response is always processed.
     */
    private Long index = -1L;
    private TsfConsulClient consulClient;
    /**
     * Pattern and Shanghai time zone used to compare the updatedTime strings of merged values in
     * setLastUpdatedTime.
     */
    private FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("Asia/Shanghai"), Locale.SIMPLIFIED_CHINESE);

    /**
     * 文件仓库名称
     */
    protected abstract String getRepoName();

    protected abstract String getFileName();

    protected abstract Class<T> repoResultClazz();

    protected abstract void saveAsFile(byte[] data);

    public abstract void destroy();

    public abstract void loadLocalCache();

    /**
     * The port is kept as text in the config and parsed here, so a non-numeric port fails
     * construction with NumberFormatException.
     */
    public AbstractConsulRepo(GatewayConfig gatewayConfig) {
        this.gatewayConfig = gatewayConfig;
        this.consulClient = new TsfConsulClient(new ConsulRawClient(gatewayConfig.getConsulHost(), Integer.parseInt(gatewayConfig.getConsulPort())));
    }

    @Override
    public void load() {
        // Blocking query: Consul holds the call for up to 55 seconds, or until the data under the
        // path changes past index, so repeated calls do not spin.
        Response<List<GetValue>> response = consulClient.consulClient().getKVValues(this.getKVPath(), this.gatewayConfig.getTsfToken(), new QueryParams(55L, index));
        if (logger.isDebugEnabled()) {
            logger.debug("[tsf-gateway] Syncing tsf gateway {} data from consul. response ConsulIndex:{}, localIndex: {}",
                    getRepoName(), response.getConsulIndex(), index);
        }
        // The index is stored before the payload is parsed. A payload that fails to parse is
        // therefore not retried until Consul reports a new index.
        if (!index.equals(response.getConsulIndex())) {
            index = response.getConsulIndex();
            // A changed index with no values under the prefix only records the index; the file and
            // cache keep their previous contents.
            if (null == response.getValue()) {
                return;
            }
            try {
                // Merged result. The name, id and group id come from the first value that has each
                // one, revision and time come from the most recently updated value, and the result
                // lists of all values are appended in response order.
                GatewayResult<?> gatewayResult = repoResultClazz().newInstance();
                gatewayResult.setResult(new ArrayList<>());
                for (GetValue getValue : response.getValue()) {
                    String consulData = getValue.getDecodedValue(Charset.forName("utf-8"));
                    GatewayResult localResult = JacksonSerializer.serializer.deserialize(consulData, repoResultClazz());

                    setLastUpdatedTime(gatewayResult, localResult);
                    gatewayResult.setGatewayName(Optional.ofNullable(gatewayResult.getGatewayName()).orElse(localResult.getGatewayName()));
                    gatewayResult.setGatewayId(Optional.ofNullable(gatewayResult.getGatewayId()).orElse(localResult.getGatewayId()));
                    gatewayResult.setGatewayGroupId(Optional.ofNullable(gatewayResult.getGatewayGroupId()).orElse(localResult.getGatewayGroupId()));
                    gatewayResult.getResult().addAll(localResult.getResult());
                }
                String consulData = JacksonSerializer.serializer.serialize(gatewayResult);
                if (logger.isDebugEnabled()) {
                    logger.debug("[tsf-gateway] get new tsf gateway {} data from consul: {}", getRepoName(), consulData);
                }
                // The merged JSON goes out as UTF-8 bytes; the subclass decides how to store and
                // apply it. Any exception from it is logged below and does not escape load().
                this.saveAsFile(StringUtils.getBytesUtf8(consulData));
            } catch (Throwable t) {
                logger.error("[tsf-gateway] sync data occur exception.", t);
            }
        } else {
            logger.debug("[tsf-gateway] gateway {} data is not changed", getRepoName());
        }

    }

    /**
     * Copies updatedTime and reversion from localResult into the merged result unless the merged
     * one is strictly later. A tie goes to localResult: for merged 10:00:05 and local 10:00:05,
     * the local values win. A parse error is logged and leaves the merged values as they were.
     */
    private void setLastUpdatedTime(GatewayResult<?> gatewayResult, GatewayResult<?> localResult) {
        try {
            if(gatewayResult.getUpdatedTime() == null){
                gatewayResult.setUpdatedTime(localResult.getUpdatedTime());
                gatewayResult.setReversion(localResult.getReversion());
                return;
            }

            Date gatewayUpdatedDate = dateFormat.parse(gatewayResult.getUpdatedTime());
            Date localUpdatedDate = dateFormat.parse(localResult.getUpdatedTime());

            if(gatewayUpdatedDate.getTime() > localUpdatedDate.getTime()){
                gatewayResult.setUpdatedTime(gatewayResult.getUpdatedTime());
                gatewayResult.setReversion(gatewayResult.getReversion());
            } else{
                gatewayResult.setUpdatedTime(localResult.getUpdatedTime());
                gatewayResult.setReversion(localResult.getReversion());
            }
        } catch (Exception e) {
            logger.error("setLastUpdatedTime load consul data parse exception, gatewayResult.getUpdatedTime:{}, localResult.getUpdatedTime:{}",
                    gatewayResult.getUpdatedTime(), localResult.getUpdatedTime(), e);
        }

    }

    /**
     * Path is the repo prefix plus the subclass file name. A missing file and its parent
     * directories are created, so callers always get an existing file or a TsfGatewayException.
     */
    protected File getRepoStoreFile() {
        String filePath = GatewayConstant.GATEWAY_REPO_PREFIX + getFileName();
        File file = new File(filePath);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            return file;
        } catch (IOException e) {
            logger.error("[tsf-gateway] load group info from local file occur error. filePath: " + filePath, e);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_FILE_ERROR, "本地文件数据异常");
        }
    }

    /**
     * With no readable local data the request carries reversion 0 and no updated time; otherwise
     * it carries what the file holds, so the receiver can tell what version this gateway has.
     */
    private GatewayRequest buildRepoRequest() {
        T t = this.readLocalRepo();
        GatewayRequest gatewayRequest = new GatewayRequest();
        gatewayRequest.setRequestId(IdGenerator.generate());
        if (t == null) {
            gatewayRequest.setReversion(0);
        } else {
            gatewayRequest.setReversion(t.getReversion());
            gatewayRequest.setUpdatedTime(t.getUpdatedTime());
        }
        gatewayRequest.setGatewayGroupId(this.gatewayConfig.getTsfGroupId());
        return gatewayRequest;
    }


    /**
     * Overwrites the local file with the payload, the counterpart of readLocalRepo. The stream is
     * closed even when the write fails.
     */
    protected void writeLocalRepo(byte[] bytes) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(getRepoStoreFile()));
        try {
            IOUtils.write(bytes, writer, "utf-8");
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Returns null in three cases: the file is empty, it cannot be read, or it does not parse.
     * Each failure is only logged at warn level.
     */
    protected T readLocalRepo() {
        byte[] bytes;
        try (FileInputStream fin = new FileInputStream(this.getRepoStoreFile());
             InputStreamReader isr = new InputStreamReader(fin)) {
            bytes = IOUtils.toByteArray(isr, "utf-8");
            if (bytes == null || bytes.length == 0) {
                return null;
            }
        } catch (IOException t) {
            logger.warn("[tsf-gateway] read group info from file occur exception: {}", t.getMessage());
            return null;
        }
        try {
            return JacksonSerializer.serializer.deserialize(new String(bytes, "utf-8"),
                    repoResultClazz());
        } catch (Throwable t) {
            logger.warn("[tsf-gateway] json serialize data to group occur exception: {}", t.getMessage());
            return null;
        }
    }

    /**
     * Example: with group id g1 and repo name api this gives tsf_gateway/g1/api/data, which load()
     * queries as a key prefix.
     */
    protected String getKVPath() {
        return String.format("%s/%s/%s/%s", "tsf_gateway", getGatewayConfig().getTsfGroupId(), getRepoName(), "data");
    }

    protected GatewayConfig getGatewayConfig() {
        return gatewayConfig;
    }

    /**
     * Same creation logic as getRepoStoreFile, but an IOException propagates to init() instead of
     * being wrapped.
     */
    private void initRepoFile() throws IOException {
        String repoFilePath = GatewayConstant.GATEWAY_REPO_PREFIX + getFileName();
        File repoFile = new File(repoFilePath);
        if (!repoFile.exists()) {
            File parentFile = repoFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            repoFile.createNewFile();
        }
    }

    protected abstract void startSyncTask();

    /**
     * Local data is served before the first Consul sync finishes. The file must exist before
     * loadLocalCache reads it.
     */
    public void init() throws IOException {
        this.initRepoFile();
        this.loadLocalCache();
        this.startSyncTask();
    }
}
