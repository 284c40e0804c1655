/*
 * All state sits behind one lock: register, deregister, maintenance, check passes and TTL expiry
 * call changed, which raises the shared index, the catalog index and the service's own index and
 * wakes blocked readers, while KV writes raise the same index and record deletions so that a
 * blocked KV read also wakes on a delete. Reads wait in awaitChange on the index they watch, then
 * answer under that index.
 */
package com.tencent.tsf.stubs.consul;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a Consul agent (one node, one datacenter), for running and testing the SDK where no Consul can
 * be had. It keeps services, checks and KV pairs in memory and answers the HTTP API paths the SDK calls:
 * agent service register/deregister/maintenance, TTL check pass, agent services and self, health service (of
 * one namespace with {@code nid}: the instances' {@code TSF_NAMESPACE_ID} metadata) and checks, catalog
 * services, KV get/put/delete (recurse, keys) and status leader. Reads take Consul's blocking
 * query parameters {@code index} and {@code wait}, and answer with {@code X-Consul-Index}. TTL checks that are
 * not passed in time turn critical. The port is the first argument or the setting {@code consul.port}
 * (default 8500).
 */
public class ConsulAgentStandIn {

    private static final String NODE = "consul-stand-in";
    private static final String NODE_ADDRESS = "127.0.0.1";
    private static final String DATACENTER = "dc1";
    private static final long MAX_WAIT_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private final Gson gson = new Gson();
    private final Object lock = new Object();
    private long index = 1;
    private long catalogIndex = 1;
    private final Map<String, JsonObject> services = new LinkedHashMap<>();
    private final Map<String, Check> checks = new LinkedHashMap<>();
    private final Map<String, Long> serviceIndexes = new HashMap<>();
    private final TreeMap<String, KvEntry> kv = new TreeMap<>();
    private final Map<String, Long> kvDeleted = new HashMap<>();
    private HttpServer server;
    private ScheduledExecutorService ttlTimer;

    private static class Check {
        String id;
        String name;
        String serviceId;
        String status;
        String output = "";
        long ttlMillis;
        long deadline;
    }

    private static class KvEntry {
        String value;
        long flags;
        long createIndex;
        long modifyIndex;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("consul.port", 8500);
        ConsulAgentStandIn agent = new ConsulAgentStandIn();
        agent.start(port);
        System.out.println("Consul agent stand-in listening on 127.0.0.1:" + agent.getPort());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        ttlTimer = Executors.newSingleThreadScheduledExecutor();
        ttlTimer.scheduleWithFixedDelay(this::expireTtlChecks, 200, 200, TimeUnit.MILLISECONDS);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ttlTimer.shutdownNow();
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /**
     * Forgets every service and check, as an agent that restarted would.
     */
    public void forgetServices() {
        synchronized (lock) {
            for (String id : new ArrayList<>(services.keySet())) {
                removeService(id);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/v1/kv/")) {
                kv(exchange, method, decode(path.substring("/v1/kv/".length())), query, body);
            } else if (path.equals("/v1/agent/service/register")) {
                register(gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
                send(exchange, 200, "", 0);
            } else if (path.startsWith("/v1/agent/service/deregister/")) {
                synchronized (lock) {
                    removeService(decode(path.substring("/v1/agent/service/deregister/".length())));
                }
                send(exchange, 200, "", 0);
            } else if (path.startsWith("/v1/agent/service/maintenance/")) {
                maintenance(exchange, decode(path.substring("/v1/agent/service/maintenance/".length())), query);
            } else if (path.startsWith("/v1/agent/check/pass/")) {
                passCheck(exchange, decode(path.substring("/v1/agent/check/pass/".length())), query.get("note"));
            } else if (path.equals("/v1/agent/services")) {
                agentServices(exchange);
            } else if (path.equals("/v1/agent/self")) {
                // Only the datacenter, node name and member address are given here. Consul's agent
                // self answer carries much more configuration and member detail.
                JsonObject config = new JsonObject();
                config.addProperty("Datacenter", DATACENTER);
                config.addProperty("NodeName", NODE);
                JsonObject member = new JsonObject();
                member.addProperty("Name", NODE);
                member.addProperty("Addr", NODE_ADDRESS);
                JsonObject self = new JsonObject();
                self.add("Config", config);
                self.add("Member", member);
                send(exchange, 200, gson.toJson(self), index);
            } else if (path.startsWith("/v1/health/service/")) {
                healthService(exchange, decode(path.substring("/v1/health/service/".length())), query);
            } else if (path.startsWith("/v1/health/checks/")) {
                healthChecks(exchange, decode(path.substring("/v1/health/checks/".length())), query);
            } else if (path.equals("/v1/catalog/services")) {
                catalogServices(exchange, query);
            } else if (path.equals("/v1/status/leader")) {
                // The leader is a fixed address built from the node address and port 8300. Consul
                // reports the address of the server that actually leads the cluster.
                send(exchange, 200, gson.toJson(NODE_ADDRESS + ":8300"), index);
            } else {
                send(exchange, 404, "unknown path " + path, index);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e.getMessage()), index);
        } finally {
            exchange.close();
        }
    }

    // ---- agent ----

    private void register(JsonObject def) {
        synchronized (lock) {
            String name = string(def, "Name");
            String id = def.has("ID") && !def.get("ID").isJsonNull() ? string(def, "ID") : name;
            removeService(id);
            JsonObject service = new JsonObject();
            service.addProperty("ID", id);
            service.addProperty("Service", name);
            service.add("Tags", def.has("Tags") && !def.get("Tags").isJsonNull() ? def.get("Tags") : new JsonArray());
            service.add("Meta", def.has("Meta") && !def.get("Meta").isJsonNull() ? def.get("Meta") : new JsonObject());
            service.addProperty("Address", def.has("Address") && !def.get("Address").isJsonNull() ? string(def, "Address") : "");
            service.addProperty("Port", def.has("Port") && !def.get("Port").isJsonNull() ? def.get("Port").getAsInt() : 0);
            services.put(id, service);
            List<JsonObject> definitions = new ArrayList<>();
            if (def.has("Check") && def.get("Check").isJsonObject()) {
                definitions.add(def.getAsJsonObject("Check"));
            }
            if (def.has("Checks") && def.get("Checks").isJsonArray()) {
                def.getAsJsonArray("Checks").forEach(c -> definitions.add(c.getAsJsonObject()));
            }
            for (int i = 0; i < definitions.size(); i++) {
                JsonObject c = definitions.get(i);
                Check check = new Check();
                check.id = c.has("CheckID") ? string(c, "CheckID")
                        : "service:" + id + (definitions.size() > 1 ? ":" + (i + 1) : "");
                check.name = c.has("Name") ? string(c, "Name") : "Service '" + name + "' check";
                check.serviceId = id;
                check.status = c.has("Status") ? string(c, "Status") : "critical";
                // Only TTL checks change status here, through passes and through expiry in
                // expireTtlChecks. HTTP, TCP and script checks are kept but never run, so they
                // stay at the Status they were registered with, or critical when none was given.
                // Consul runs those checks on their interval.
                if (c.has("TTL") && !c.get("TTL").isJsonNull()) {
                    check.ttlMillis = durationMillis(string(c, "TTL"), 0);
                    check.deadline = System.currentTimeMillis() + check.ttlMillis;
                }
                checks.put(check.id, check);
            }
            changed(name);
        }
    }

    private void removeService(String id) {
        JsonObject service = services.remove(id);
        if (service != null) {
            checks.values().removeIf(c -> id.equals(c.serviceId));
            changed(string(service, "Service"));
        }
    }

    private void maintenance(HttpExchange exchange, String id, Map<String, String> query) throws IOException {
        synchronized (lock) {
            JsonObject service = services.get(id);
            if (service == null) {
                send(exchange, 404, "Unknown service ID \"" + id + "\"", index);
                return;
            }
            String checkId = "_service_maintenance:" + id;
            if (Boolean.parseBoolean(query.get("enable"))) {
                Check check = new Check();
                check.id = checkId;
                check.name = "Service Maintenance Mode";
                check.serviceId = id;
                check.status = "critical";
                check.output = query.getOrDefault("reason", "");
                checks.put(checkId, check);
            } else {
                checks.remove(checkId);
            }
            changed(string(service, "Service"));
        }
        send(exchange, 200, "", index);
    }

    private void passCheck(HttpExchange exchange, String checkId, String note) throws IOException {
        synchronized (lock) {
            Check check = checks.get(checkId);
            if (check == null) {
                send(exchange, 404, "Unknown check ID \"" + checkId + "\". Ensure that the check ID is passed, not the check name.", index);
                return;
            }
            if (check.ttlMillis <= 0) {
                send(exchange, 500, "CheckID \"" + checkId + "\" does not have associated TTL", index);
                return;
            }
            check.deadline = System.currentTimeMillis() + check.ttlMillis;
            check.output = note == null ? "" : note;
            if (!"passing".equals(check.status)) {
                check.status = "passing";
                changed(string(services.get(check.serviceId), "Service"));
            }
        }
        send(exchange, 200, "", index);
    }

    private void expireTtlChecks() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            for (Check check : checks.values()) {
                if (check.ttlMillis > 0 && !"critical".equals(check.status) && now > check.deadline) {
                    check.status = "critical";
                    check.output = "TTL expired";
                    changed(string(services.get(check.serviceId), "Service"));
                }
            }
        }
    }

    private void agentServices(HttpExchange exchange) throws IOException {
        JsonObject all = new JsonObject();
        synchronized (lock) {
            services.forEach((id, service) -> all.add(id, service.deepCopy()));
        }
        send(exchange, 200, gson.toJson(all), index);
    }

    // ---- health and catalog ----

    private void healthService(HttpExchange exchange, String name, Map<String, String> query) throws IOException {
        synchronized (lock) {
            awaitChange(() -> serviceIndexes.getOrDefault(name, 1L), query);
            JsonArray entries = new JsonArray();
            for (JsonObject service : services.values()) {
                if (!name.equals(string(service, "Service")) || !hasTag(service, query.get("tag"))
                        || query.containsKey("nid") && !query.get("nid").equals(string(service.getAsJsonObject("Meta"), "TSF_NAMESPACE_ID"))) {
                    continue;
                }
                JsonArray serviceChecks = checksOf(string(service, "ID"));
                if (query.containsKey("passing") && !"false".equals(query.get("passing")) && !allPassing(serviceChecks)) {
                    continue;
                }
                JsonObject node = new JsonObject();
                node.addProperty("Node", NODE);
                node.addProperty("Address", NODE_ADDRESS);
                node.addProperty("Datacenter", DATACENTER);
                JsonObject entry = new JsonObject();
                entry.add("Node", node);
                entry.add("Service", service.deepCopy());
                entry.add("Checks", serviceChecks);
                entries.add(entry);
            }
            send(exchange, 200, gson.toJson(entries), serviceIndexes.getOrDefault(name, 1L));
        }
    }

    private void healthChecks(HttpExchange exchange, String name, Map<String, String> query) throws IOException {
        synchronized (lock) {
            awaitChange(() -> serviceIndexes.getOrDefault(name, 1L), query);
            JsonArray all = new JsonArray();
            for (JsonObject service : services.values()) {
                if (name.equals(string(service, "Service"))) {
                    all.addAll(checksOf(string(service, "ID")));
                }
            }
            send(exchange, 200, gson.toJson(all), serviceIndexes.getOrDefault(name, 1L));
        }
    }

    private void catalogServices(HttpExchange exchange, Map<String, String> query) throws IOException {
        synchronized (lock) {
            awaitChange(() -> catalogIndex, query);
            Map<String, JsonArray> names = new TreeMap<>();
            for (JsonObject service : services.values()) {
                JsonArray tags = names.computeIfAbsent(string(service, "Service"), n -> new JsonArray());
                for (JsonElement tag : service.getAsJsonArray("Tags")) {
                    if (!tags.contains(tag)) {
                        tags.add(tag);
                    }
                }
            }
            send(exchange, 200, gson.toJson(names), catalogIndex);
        }
    }

    private JsonArray checksOf(String serviceId) {
        JsonArray result = new JsonArray();
        JsonObject service = services.get(serviceId);
        for (Check check : checks.values()) {
            if (serviceId.equals(check.serviceId)) {
                JsonObject c = new JsonObject();
                c.addProperty("Node", NODE);
                c.addProperty("CheckID", check.id);
                c.addProperty("Name", check.name);
                c.addProperty("Status", check.status);
                c.addProperty("Output", check.output);
                c.addProperty("ServiceID", serviceId);
                c.addProperty("ServiceName", string(service, "Service"));
                result.add(c);
            }
        }
        return result;
    }

    private static boolean allPassing(JsonArray serviceChecks) {
        for (JsonElement check : serviceChecks) {
            if (!"passing".equals(check.getAsJsonObject().get("Status").getAsString())) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasTag(JsonObject service, String tag) {
        return tag == null || service.getAsJsonArray("Tags").contains(new com.google.gson.JsonPrimitive(tag));
    }

    // ---- KV ----

    private void kv(HttpExchange exchange, String method, String key, Map<String, String> query, byte[] body)
            throws IOException {
        boolean recurse = query.containsKey("recurse");
        synchronized (lock) {
            switch (method) {
                case "PUT": {
                    KvEntry entry = kv.get(key);
                    if (query.containsKey("cas") && Long.parseLong(query.get("cas")) != (entry == null ? 0 : entry.modifyIndex)) {
                        send(exchange, 200, "false", index);
                        return;
                    }
                    long modify = ++index;
                    if (entry == null) {
                        entry = new KvEntry();
                        entry.createIndex = modify;
                        kv.put(key, entry);
                    }
                    entry.value = Base64.getEncoder().encodeToString(body);
                    entry.flags = query.containsKey("flags") ? Long.parseLong(query.get("flags")) : entry.flags;
                    entry.modifyIndex = modify;
                    kvDeleted.remove(key);
                    lock.notifyAll();
                    send(exchange, 200, "true", index);
                    return;
                }
                case "DELETE": {
                    // Any cas parameter on a delete is ignored, so the key is removed whatever its
                    // modify index. Consul deletes under cas only when the index matches.
                    List<String> keys = new ArrayList<>(recurse ? prefixed(key).keySet() : kv.containsKey(key) ? List.of(key) : List.of());
                    if (!keys.isEmpty()) {
                        long modify = ++index;
                        for (String k : keys) {
                            kv.remove(k);
                            kvDeleted.put(k, modify);
                        }
                        lock.notifyAll();
                    }
                    send(exchange, 200, "true", index);
                    return;
                }
                case "GET": {
                    boolean keysOnly = query.containsKey("keys");
                    boolean many = recurse || keysOnly;
                    awaitChange(() -> kvIndex(key, many), query);
                    Map<String, KvEntry> found = many ? prefixed(key) : kv.containsKey(key) ? Map.of(key, kv.get(key)) : Map.of();
                    long kvIndex = kvIndex(key, many);
                    if (found.isEmpty()) {
                        send(exchange, 404, "", kvIndex);
                        return;
                    }
                    if (keysOnly) {
                        send(exchange, 200, gson.toJson(keysOnly(key, found.keySet(), query.get("separator"))), kvIndex);
                        return;
                    }
                    JsonArray result = new JsonArray();
                    found.forEach((k, entry) -> {
                        JsonObject pair = new JsonObject();
                        // LockIndex is always 0 because PUT ignores acquire and release, so no key
                        // is ever held by a session. Consul's locking through sessions raises this
                        // value.
                        pair.addProperty("LockIndex", 0);
                        pair.addProperty("Key", k);
                        pair.addProperty("Flags", entry.flags);
                        pair.addProperty("Value", entry.value.isEmpty() ? null : entry.value);
                        pair.addProperty("CreateIndex", entry.createIndex);
                        pair.addProperty("ModifyIndex", entry.modifyIndex);
                        result.add(pair);
                    });
                    send(exchange, 200, gson.toJson(result), kvIndex);
                    return;
                }
                default:
                    send(exchange, 405, "method not allowed", index);
            }
        }
    }

    private Map<String, KvEntry> prefixed(String prefix) {
        return kv.subMap(prefix, true, prefix + Character.MAX_VALUE, false);
    }

    private long kvIndex(String key, boolean prefix) {
        long max = 1;
        for (Map.Entry<String, KvEntry> e : (prefix ? prefixed(key) : kv.containsKey(key) ? Map.of(key, kv.get(key)) : Map.<String, KvEntry>of()).entrySet()) {
            max = Math.max(max, e.getValue().modifyIndex);
        }
        for (Map.Entry<String, Long> e : kvDeleted.entrySet()) {
            if (prefix ? e.getKey().startsWith(key) : e.getKey().equals(key)) {
                max = Math.max(max, e.getValue());
            }
        }
        return max;
    }

    private static List<String> keysOnly(String prefix, Iterable<String> keys, String separator) {
        List<String> result = new ArrayList<>();
        for (String k : keys) {
            String name = k;
            if (separator != null && !separator.isEmpty()) {
                int at = k.indexOf(separator, prefix.length());
                name = at < 0 ? k : k.substring(0, at + separator.length());
            }
            if (!result.contains(name)) {
                result.add(name);
            }
        }
        return result;
    }

    // ---- blocking queries ----

    private void changed(String serviceName) {
        index++;
        catalogIndex = index;
        if (serviceName != null) {
            serviceIndexes.put(serviceName, index);
        }
        lock.notifyAll();
    }

    /**
     * Holds a read that names an {@code index} until the watched index passes it or {@code wait} runs out.
     * Called with the lock held.
     */
    private void awaitChange(java.util.function.LongSupplier watched, Map<String, String> query) {
        if (!query.containsKey("index")) {
            return;
        }
        long since = Long.parseLong(query.get("index"));
        long end = System.currentTimeMillis() + Math.min(durationMillis(query.get("wait"), TimeUnit.MINUTES.toMillis(5)), MAX_WAIT_MILLIS);
        try {
            for (long left = end - System.currentTimeMillis(); watched.getAsLong() <= since && left > 0; left = end - System.currentTimeMillis()) {
                lock.wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- helpers ----

    private static long durationMillis(String text, long defaultMillis) {
        if (text == null || text.isEmpty()) {
            return defaultMillis;
        }
        String[][] units = {{"ms", "1"}, {"s", "1000"}, {"m", "60000"}, {"h", "3600000"}};
        for (String[] unit : units) {
            if (text.endsWith(unit[0]) && !(unit[0].equals("s") && text.endsWith("ms"))) {
                return (long) (Double.parseDouble(text.substring(0, text.length() - unit[0].length())) * Long.parseLong(unit[1]));
            }
        }
        return Long.parseLong(text) * 1000;
    }

    private static String string(JsonObject object, String member) {
        return object == null || !object.has(member) || object.get(member).isJsonNull() ? null : object.get(member).getAsString();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body, long consulIndex) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("[") || body.startsWith("{") ? "application/json" : "text/plain");
        exchange.getResponseHeaders().set("X-Consul-Index", String.valueOf(consulIndex));
        exchange.getResponseHeaders().set("X-Consul-Knownleader", "true");
        exchange.getResponseHeaders().set("X-Consul-Lastcontact", "0");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
