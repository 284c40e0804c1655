/*
 * Keeps one engine per process, which owns the GatewayConfig and six Consul-backed repositories:
 * namespaces, groups, group APIs, plugin instances, path rewrites and path wildcards.
 * GatewayEngineBuilder.build fills in the singleton by creating and validating a config and
 * constructing every repository with it. start then validates the config again and initialises
 * each repository, at most once per process, and destroy releases them. build must run before
 * start; otherwise start finds a null config or null repositories and exits the process.
 */
package com.tencent.tsf.gateway.core;

import com.ecwid.consul.v1.ConsulRawClient;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.GatewayToken;
import com.tencent.tsf.gateway.core.repo.impl.ConsulGroupApiRepo;
import com.tencent.tsf.gateway.core.repo.impl.ConsulGroupRepo;
import com.tencent.tsf.gateway.core.repo.impl.ConsulNamespaceRepo;
import com.tencent.tsf.gateway.core.repo.impl.ConsulPathRewriteRepo;
import com.tencent.tsf.gateway.core.repo.impl.ConsulPathWildcardRepo;
import com.tencent.tsf.gateway.core.repo.impl.ConsulPluginInstanceRepo;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.util.JacksonSerializer;

public class GatewayEngine {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Set by the first call to start and never reset, so initialisation runs at most once per
     * process, even after destroy.
     */
    private final static AtomicBoolean initialize = new AtomicBoolean(false);

    private ConsulNamespaceRepo consulNamespaceRepo;
    private ConsulGroupRepo consulGroupRepo;
    private ConsulGroupApiRepo consulGroupApiRepo;
    private ConsulPluginInstanceRepo consulPluginInstanceRepo;
    private ConsulPathRewriteRepo consulPathRewriteRepo;
    private ConsulPathWildcardRepo consulPathWildcardRepo;

    private GatewayConfig gatewayConfig;

    /**
     * Created eagerly when the class loads, so getEngine returns this same instance on every call.
     */
    private static final GatewayEngine engine = new GatewayEngine();

    private GatewayEngine() {
    }

    public static GatewayEngine getEngine() {
        return engine;
    }

    /**
     * The guard is set before the work begins. A second, concurrent caller therefore returns at
     * once without waiting. Any failure during validation or repository init is logged and ends
     * the JVM with status 1 instead of being thrown.
     */
    public void start() {
        if (initialize.compareAndSet(false, true)) {
            try {
                // This is the second init call on the config, after the one in build. Earlier
                // non-empty values are kept, except the Consul host and port, which are read
                // again.
                initCheck();
                initRepo();
            } catch (Throwable t) {
                logger.error("[tsf-gateway] gateway start init occur exception.", t);
                System.exit(1);
            }
            logger.info("[tsf-gateway] ==== init success ====");

            // The name is whatever setGatewayName last stored; nothing in start assigns it, so it
            // may be logged as null.
            logger.info(String.format("tsf gateway name: %s", GatewayEngine.getEngine().gatewayConfig.getGatewayName()));
        }
    }


    /**
     * Repositories are released with group APIs before groups, which differs from the init order.
     * Calling destroy before build fails at the first null repository.
     */
    public void destroy() {
        consulNamespaceRepo.destroy();
        consulGroupApiRepo.destroy();
        consulGroupRepo.destroy();
        consulPluginInstanceRepo.destroy();
        consulPathRewriteRepo.destroy();
        consulPathWildcardRepo.destroy();
    }

    private void initCheck() {
        if (gatewayConfig == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INIT_ERROR, "gatewayConfig is NULL");
        }

        gatewayConfig.init();
    }

    /**
     * Fetches the gateway token from Consul, copies its app token and gateway name into the
     * config, and publishes them as the system properties spring.application.name and tsf_token.
     */
    private void initGatewayEnvironment() {
        GatewayToken gatewayToken = initGatewayToken(this.gatewayConfig);
        this.gatewayConfig.setAppToken(gatewayToken.getAppToken());
        this.gatewayConfig.setGatewayName(gatewayToken.getGatewayName());

        System.setProperty("spring.application.name", gatewayToken.getGatewayName());
        System.setProperty("tsf_token", gatewayToken.getAppToken());
    }

    /**
     * Repositories are initialised in a fixed order, from namespaces to path wildcards. An
     * IOException from any one of them skips the rest and, through start, ends the process.
     */
    private void initRepo() throws IOException {
        this.consulNamespaceRepo.init();
        this.consulGroupApiRepo.init();
        this.consulGroupRepo.init();
        this.consulPluginInstanceRepo.init();
        this.consulPathRewriteRepo.init();
        this.consulPathWildcardRepo.init();
    }


    /**
     * Reads the Consul key tsf_gateway/token/{appId}/{groupId}/data, for example
     * tsf_gateway/token/app-1/grp-1/data, passing the TSF token as the ACL token. The decoded
     * value is then deserialised from JSON into a GatewayToken. Any failure becomes the same init
     * error, including a non-numeric port, a missing key (null value) or malformed JSON.
     */
    private GatewayToken initGatewayToken(final GatewayConfig gatewayConfig) {
        try {
            final TsfConsulClient consulClient = new TsfConsulClient(
                    new ConsulRawClient(
                            gatewayConfig.getConsulHost(),
                            Integer.parseInt(gatewayConfig.getConsulPort())
                    )
            );

            Response<GetValue> response = consulClient.consulClient()
                    .getKVValue(String.format("tsf_gateway/token/%s/%s/data", gatewayConfig.getAppId(),
                            gatewayConfig.getTsfGroupId()), gatewayConfig.getTsfToken());
            String decodeValue = response.getValue().getDecodedValue();
            return JacksonSerializer.serializer.deserialize(decodeValue, GatewayToken.class);
        } catch (Throwable t) {
            logger.error("[tsf-gateway] getAppToken  occur exception", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INIT_ERROR, "Get AppToken Failed");
        }
    }

    public ConsulNamespaceRepo getConsulNamespaceRepo() {
        return this.consulNamespaceRepo;
    }

    public ConsulGroupRepo getConsulGroupRepo() {
        return this.consulGroupRepo;
    }

    public ConsulGroupApiRepo getConsulGroupApiRepo() {
        return this.consulGroupApiRepo;
    }

    public GatewayConfig getGatewayConfig() {
        return gatewayConfig;
    }

    /**
     * Private, so only the nested builder can replace the config.
     */
    private void setGatewayConfig(GatewayConfig gatewayConfig) {
        this.gatewayConfig = gatewayConfig;
    }

    public void setConsulNamespaceRepo(ConsulNamespaceRepo consulNamespaceRepo) {
        this.consulNamespaceRepo = consulNamespaceRepo;
    }

    public void setConsulGroupRepo(ConsulGroupRepo consulGroupRepo) {
        this.consulGroupRepo = consulGroupRepo;
    }

    public void setConsulGroupApiRepo(ConsulGroupApiRepo consulGroupApiRepo) {
        this.consulGroupApiRepo = consulGroupApiRepo;
    }

    public ConsulPluginInstanceRepo getConsulPluginInstanceRepo() {
        return consulPluginInstanceRepo;
    }

    public void setConsulPluginInstanceRepo(ConsulPluginInstanceRepo consulPluginInstanceRepo) {
        this.consulPluginInstanceRepo = consulPluginInstanceRepo;
    }

    public ConsulPathRewriteRepo getConsulPathRewriteRepo() {
        return consulPathRewriteRepo;
    }

    public void setConsulPathRewriteRepo(ConsulPathRewriteRepo consulPathRewriteRepo) {
        this.consulPathRewriteRepo = consulPathRewriteRepo;
    }

    public ConsulPathWildcardRepo getConsulPathWildcardRepo() {
        return consulPathWildcardRepo;
    }

    public void setConsulPathWildcardRepo(ConsulPathWildcardRepo consulPathWildcardRepo) {
        this.consulPathWildcardRepo = consulPathWildcardRepo;
    }

    /**
     * The builder is a singleton as well. Each build call creates a new config and new
     * repositories and installs them on the same engine instance, replacing the previous ones.
     */
    public static class GatewayEngineBuilder {
        private static final GatewayEngineBuilder gatewayEngineBuilder = new GatewayEngineBuilder();

        private GatewayEngineBuilder() {
        }

        public static GatewayEngineBuilder builder() {
            return gatewayEngineBuilder;
        }

        public GatewayEngine build() {
            GatewayConfig gatewayConfig = new GatewayConfig();
            GatewayEngine.getEngine().setGatewayConfig(gatewayConfig);
            // Validation happens here, so a missing app id, token or group id throws from build
            // before any repository is created.
            GatewayEngine.getEngine().initCheck();

            GatewayEngine.getEngine().setConsulNamespaceRepo(new ConsulNamespaceRepo(gatewayConfig));
            GatewayEngine.getEngine().setConsulGroupRepo(new ConsulGroupRepo(gatewayConfig));
            GatewayEngine.getEngine().setConsulGroupApiRepo(new ConsulGroupApiRepo(gatewayConfig));
            GatewayEngine.getEngine().setConsulPluginInstanceRepo(new ConsulPluginInstanceRepo(gatewayConfig));
            GatewayEngine.getEngine().setConsulPathRewriteRepo(new ConsulPathRewriteRepo(gatewayConfig));
            GatewayEngine.getEngine().setConsulPathWildcardRepo(new ConsulPathWildcardRepo(gatewayConfig));
            return GatewayEngine.getEngine();
        }
    }
}
