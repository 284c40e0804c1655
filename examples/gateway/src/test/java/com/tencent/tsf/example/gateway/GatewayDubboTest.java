package com.tencent.tsf.example.gateway;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * APIs whose rpcType is dubbo: the gateway calls a Dubbo provider (in this JVM, registered in the
 * Consul stand-in) generically and answers with the result as JSON.
 */
@SpringBootTest(classes = GatewayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayDubboTest {

    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    /**
     * Dubbo export of the echo implementation, static so that the static start() can configure and
     * export it and stop() can unexport it.
     */
    static final ServiceConfig<EchoService> PROVIDER = new ServiceConfig<>();

    /**
     * JSON members shared by all three API entries. The requests below reach them as
     * /gd/ns-a/echo/echo: group context /gd, namespace name ns-a, service echo, path /echo.
     */
    static final String API = "\"groupId\":\"group-d\",\"path\":\"/echo\",\"namespaceId\":\"namespace-a\",\"namespaceName\":\"ns-a\","
            + "\"serviceName\":\"echo\",\"rpcType\":\"dubbo\"";

    /**
     * rpcExt is itself a JSON string, so its inner quotes are escaped once for JSON and again for
     * Java. It names the interface, method echo and parameter type java.util.Map, matching
     * EchoService.echo, and starts with a comma so it can follow API directly.
     */
    static final String EXT = ",\"rpcExt\":\"{\\\"interfaceName\\\":\\\"" + EchoService.class.getName()
            + "\\\",\\\"methodName\\\":\\\"echo\\\",\\\"parameterTypes\\\":\\\"java.util.Map\\\"}\"";

    @DynamicPropertySource
    static void start(DynamicPropertyRegistry registry) throws IOException {
        CONSUL.start(0);
        System.setProperty("tsf_consul_port", String.valueOf(CONSUL.getPort()));
        System.setProperty("tsf_namespace_id", "namespace-a");
        System.setProperty("tsf_instance_id", "echo-1");
        System.setProperty("tsf_group_id", "gw");
        // The value is used as a prefix, hence the trailing slash after the temporary directory.
        System.setProperty("tsf_gateway_repo_prefix", Files.createTempDirectory("gateway-repo") + "/");
        System.setProperty("trace.log.path", "target/gateway-dubbo-test-logs/trace");
        PROVIDER.setApplication(new ApplicationConfig("echo"));
        PROVIDER.setRegistry(new RegistryConfig("consul://127.0.0.1:" + CONSUL.getPort()));
        PROVIDER.setProtocol(new ProtocolConfig("dubbo", -1));
        PROVIDER.setInterface(EchoService.class);
        PROVIDER.setRef(new EchoService.Impl());
        PROVIDER.export();
        TsfConsulClient consul = new TsfConsulClient("127.0.0.1", CONSUL.getPort());
        consul.consulClient().setKVValue("tsf_gateway/gw/group/data",
                "{\"result\":[{\"groupId\":\"group-d\",\"groupContext\":\"/gd\",\"authMode\":\"none\"}]}");
        // The POST and GET entries carry rpcExt, while the PUT entry leaves it out and drives the
        // last assertion of the test.
        consul.consulClient().setKVValue("tsf_gateway/gw/api/data", "{\"result\":["
                + "{\"apiId\":\"api-post\",\"method\":\"POST\"," + API + EXT + "},"
                + "{\"apiId\":\"api-get\",\"method\":\"GET\"," + API + EXT + "},"
                + "{\"apiId\":\"api-bare\",\"method\":\"PUT\"," + API + "}]}");
        registry.add("spring.cloud.consul.port", CONSUL::getPort);
    }

    @AfterAll
    static void stop() {
        GatewayEngine.getEngine().destroy();
        PROVIDER.unexport();
        CONSUL.stop();
    }

    @Autowired
    WebTestClient client;

    @Test
    void turnsHttpRequestsIntoGenericDubboCalls() {
        // The JSON body becomes the Map argument, and Impl answers with a copy plus echoed=true,
        // which the gateway wraps as data under code 200 and message success.
        client.post().uri("/gd/ns-a/echo/echo").contentType(MediaType.APPLICATION_JSON).bodyValue("{\"name\":\"json\"}")
                .exchange().expectStatus().isOk().expectBody().jsonPath("$.code").isEqualTo(200)
                .jsonPath("$.message").isEqualTo("success").jsonPath("$.data.name").isEqualTo("json").jsonPath("$.data.echoed").isEqualTo(true);
        client.post().uri("/gd/ns-a/echo/echo").contentType(MediaType.APPLICATION_FORM_URLENCODED).bodyValue("name=form")
                .exchange().expectStatus().isOk().expectBody().jsonPath("$.data.name").isEqualTo("form");
        client.get().uri("/gd/ns-a/echo/echo?name=query").exchange().expectStatus().isOk().expectBody().jsonPath("$.data.name").isEqualTo("query");

        client.post().uri("/gd/ns-a/echo/echo").contentType(MediaType.APPLICATION_JSON).exchange()
                .expectStatus().isBadRequest().expectBody().jsonPath("$.error").isEqualTo("GatewayBadRequest[20000]");
        // A fail key makes Impl throw IllegalArgumentException, which reaches the client as 502.
        client.post().uri("/gd/ns-a/echo/echo").contentType(MediaType.APPLICATION_JSON).bodyValue("{\"fail\":1}")
                .exchange().expectStatus().isEqualTo(502).expectBody().jsonPath("$.error").isEqualTo("GatewayRemoteRequestInvalid[50000]");
        // an API without its Dubbo method (rpcExt)
        client.put().uri("/gd/ns-a/echo/echo").exchange().expectStatus().isBadRequest()
                .expectBody().jsonPath("$.message").isEqualTo("rpcExt is required");
    }
}
