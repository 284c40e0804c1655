/*
 * Stand-in for the TSF event master: the server that the SDK posts discovery events
 * (POST /v1/event/<service>/<instance>?token=..., DiscoveryEventCollector) and generic events
 * (POST /event/report, TsfEventReport) to. It keeps every post it receives, in order, and
 * acknowledges it the way both senders read the reply (retCode 0, no errorInfo).
 *
 * Run: java -Dtsf_event_master_port=15200 -cp stubs/target/tsf-stubs-1.0.0-SNAPSHOT.jar com.tencent.tsf.stubs.eventmaster.EventMaster
 */
package com.tencent.tsf.stubs.eventmaster;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class EventMaster {

    private static final Logger LOG = Logger.getLogger(EventMaster.class.getName());

    /**
     * One received post: the request path, the raw query string (may be null) and the body.
     */
    public static class Post {
        public final String path;
        public final String query;
        public final String body;

        Post(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final HttpServer server;

    private final BlockingQueue<Post> posts = new LinkedBlockingQueue<>();

    private EventMaster(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/event/", this::receive);
        server.createContext("/event/report", this::receive);
        server.start();
    }

    /**
     * Starts the stand-in on 127.0.0.1; port 0 takes a free port.
     */
    public static EventMaster start(int port) throws IOException {
        return new EventMaster(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Takes the oldest post not yet taken, waiting up to the given time; null if none came.
     */
    public Post poll(long timeout, TimeUnit unit) throws InterruptedException {
        return posts.poll(timeout, unit);
    }

    public void stop() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Post post = new Post(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), body);
        LOG.info("event post " + post.path + (post.query == null ? "" : "?" + post.query) + " " + body);
        byte[] reply = "{\"retCode\":0}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
        posts.add(post);
    }

    public static void main(String[] args) throws IOException {
        EventMaster eventMaster = start(Integer.getInteger("tsf_event_master_port", 15200));
        LOG.info("event master stand-in listening on 127.0.0.1:" + eventMaster.getPort());
    }
}
