package com.tencent.tsf.example.gateway;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.NewService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for examples/provider behind the gateway: answers every path with what it received
 * (path, query, headers by lower-case name) as JSON.
 */
class EchoProvider {

    private HttpServer server;

    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, Object> received = new LinkedHashMap<>();
            received.put("path", exchange.getRequestURI().getRawPath());
            received.put("query", exchange.getRequestURI().getRawQuery());
            Map<String, String> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            received.put("headers", headers);
            byte[] body = new ObjectMapper().writeValueAsBytes(received);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * Registers it in Consul as the service {@code provider}, where the gateway finds it by name.
     */
    void register(ConsulClient consul) {
        NewService provider = new NewService();
        provider.setName("provider");
        provider.setId("provider-1");
        provider.setAddress("127.0.0.1");
        provider.setPort(getPort());
        consul.agentServiceRegister(provider);
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }
}
