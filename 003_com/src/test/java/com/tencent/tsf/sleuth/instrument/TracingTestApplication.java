package com.tencent.tsf.sleuth.instrument;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.tsf.sleuth.annotation.EnableTsfSleuth;
import com.tencent.tsf.sleuth.log.TsfTracingLoggingApplicationListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The application the tracing tests start: the SDK's auto-configuration and span log
 * (@EnableTsfSleuth), no web server, no Consul; and the span log they read.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableTsfSleuth
public class TracingTestApplication {

    /**
     * The clients that would connect at startup to servers a test does not start.
     */
    private static final List<String> CLIENTS = List.of(
            "org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration",
            "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration",
            "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration",
            "org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration",
            "org.springframework.cloud.gateway.config.GatewayRedisAutoConfiguration");

    /**
     * The property that leaves out the clients, but those whose auto-configuration names contain one
     * of the words given.
     */
    public static String excludeBut(String... wanted) {
        return "spring.autoconfigure.exclude=" + CLIENTS.stream().filter(c -> Arrays.stream(wanted).noneMatch(c::contains))
                .collect(Collectors.joining(","));
    }

    /**
     * Properties as "key=value"; they win over the defaults here.
     */
    public static ConfigurableApplicationContext run(Class<?> configuration, String... properties) {
        return new SpringApplicationBuilder(TracingTestApplication.class, configuration)
                .web(WebApplicationType.NONE)
                .properties("spring.application.name=tracing-test", "spring.cloud.consul.enabled=false",
                        "spring.cloud.consul.config.enabled=false", "spring.cloud.gateway.enabled=false", excludeBut())
                .run(Arrays.stream(properties).map(p -> "--" + p).toArray(String[]::new));
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The spans of the span log that match, waiting up to 10 s for at least one: the reporter and the
     * log appender both write later.
     */
    public static List<JsonObject> spans(Predicate<JsonObject> which) throws IOException, InterruptedException {
        Path log = Paths.get(TsfTracingLoggingApplicationListener.TSF_TRACING_LOG_PATH,
                "trace_log." + TsfTracingLoggingApplicationListener.HASH_MAIN_CLASS + ".log");
        List<JsonObject> found = List.of();
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            Thread.sleep(100);
            if (Files.exists(log)) {
                found = Files.readAllLines(log).stream().map(l -> JsonParser.parseString(l).getAsJsonObject()).filter(which)
                        .collect(Collectors.toList());
            }
        }
        return found;
    }

    public static JsonObject span(Predicate<JsonObject> which) throws IOException, InterruptedException {
        List<JsonObject> found = spans(which);
        if (found.isEmpty()) {
            throw new AssertionError("no such span in the span log");
        }
        return found.get(0);
    }

    public static String tag(JsonObject span, String key) {
        JsonObject tags = span.getAsJsonObject("tags");
        return tags == null || !tags.has(key) ? null : tags.get(key).getAsString();
    }

    public static String get(JsonObject span, String key) {
        return span.has(key) ? span.get(key).getAsString() : null;
    }
}
