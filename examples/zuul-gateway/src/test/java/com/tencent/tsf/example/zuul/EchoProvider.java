/*
 * Runs a local HTTP server on a free port that answers every request with a JSON object of its raw
 * path, raw query and headers, so tests can see exactly what the gateway forwarded. Requests whose
 * path starts with /slow wait two seconds before answering. start must run before getPort, and
 * stop closes the server at once.
 */
package com.tencent.tsf.example.zuul;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stands in for examples/provider behind the gateway: answers every path with what it received
 * (path, query, headers by lower-case name) as JSON; under /slow, after two seconds.
 */
class EchoProvider {

    private HttpServer server;

    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a /slow request sleep without holding up the requests that come after
        // it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupt cuts the wait short, but the request is still answered; the
                    // interrupt flag is restored.
                    Thread.currentThread().interrupt();
                }
            }
            Map<String, Object> received = new LinkedHashMap<>();
            received.put("path", exchange.getRequestURI().getRawPath());
            received.put("query", exchange.getRequestURI().getRawQuery());
            Map<String, String> headers = new LinkedHashMap<>();
            // Header names are lower-cased and only each header's first value is kept, so tests
            // look headers up by one lower-case key.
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

    int getPort() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }
}
