/*
 * Starts a real redis-server process on a free port and waits until it accepts connections. It
 * then sets and gets one random key through a StringRedisTemplate over each of two connection
 * factories, Lettuce first, then Jedis. After the context closes, the spans are looked up by name
 * and remote port: Lettuce's get span is named redis.get, Jedis's is named get and carries a Redis
 * level tag. The process is destroyed and waited for in finally, so the server does not outlive
 * the test.
 */
package com.tencent.tsf.sleuth.instrument.redis;

import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.get;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.span;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.tag;
import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.JsonObject;
import com.tencent.tsf.sleuth.instrument.TracingTestApplication;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Redis commands through Jedis and through Lettuce give client spans named after the command.
 * Starts redis-server (Debian's, installed by .ci/run) on a free port.
 */
class RedisTracingTest {

    /**
     * Builds both factories from the same spring.redis host and port, so the two clients reach the
     * one server; being separate bean types lets the loop below fetch each by class.
     */
    @Configuration
    static class ConnectionFactories {

        @Bean
        LettuceConnectionFactory lettuceConnectionFactory(RedisProperties redis) {
            return new LettuceConnectionFactory(new RedisStandaloneConfiguration(redis.getHost(), redis.getPort()));
        }

        @Bean
        JedisConnectionFactory jedisConnectionFactory(RedisProperties redis) {
            return new JedisConnectionFactory(new RedisStandaloneConfiguration(redis.getHost(), redis.getPort()));
        }
    }

    @Test
    void jedisAndLettuceCommandsGiveSpans() throws Exception {
        int port = TracingTestApplication.freePort();
        // --save "" and --appendonly no turn off persistence so no dump or append file is written;
        // stderr is merged into stdout and discarded, so an unread pipe can not fill up.
        Process redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // start() returns before the server listens, so commands sent at once could be
            // refused.
            waitFor(port);
            String key = UUID.randomUUID().toString();
            try (ConfigurableApplicationContext context = TracingTestApplication.run(ConnectionFactories.class,
                    "spring.redis.host=127.0.0.1", "spring.redis.port=" + port, "spring.data.redis.repositories.enabled=false",
                    TracingTestApplication.excludeBut("data.redis"))) {
                // The value written is the client's class name, so each read-back shows the value
                // came from that client's own write; Jedis overwrites Lettuce's value on the same
                // key.
                for (Class<? extends RedisConnectionFactory> client : List.of(LettuceConnectionFactory.class, JedisConnectionFactory.class)) {
                    StringRedisTemplate template = new StringRedisTemplate(context.getBean(client));
                    template.opsForValue().set(key, client.getSimpleName());
                    assertThat(template.opsForValue().get(key)).isEqualTo(client.getSimpleName());
                }
            }
            JsonObject lettuceGet = span(s -> "redis.get".equals(get(s, "name")) && port == remotePort(s));
            // The level tag narrows the plain name get to the Redis client span, and the port ties
            // it to this server.
            JsonObject jedisGet = span(s -> "get".equals(get(s, "name")) && "Redis".equals(tag(s, "level")) && port == remotePort(s));
            assertThat(tag(lettuceGet, "method")).isEqualTo("redis.get");
            assertThat(tag(jedisGet, "method")).isEqualTo("get");
            for (JsonObject span : List.of(lettuceGet, jedisGet)) {
                assertThat(get(span, "kind")).isEqualTo("CLIENT");
                assertThat(tag(span, "resultStatus")).isEqualTo("success");
            }
        } finally {
            redis.destroy();
            redis.waitFor();
        }
    }

    /**
     * Gives 0 when the span has no remote endpoint or no port, so such spans fail the port
     * comparison instead of throwing.
     */
    private static int remotePort(JsonObject span) {
        JsonObject remote = span.getAsJsonObject("remoteEndpoint");
        return remote == null || !remote.has("port") ? 0 : remote.get("port").getAsInt();
    }

    /**
     * Tries up to 50 connections, sleeping 100 ms after each refused one, so it waits about 5
     * seconds plus connect time before failing; the first socket that opens is closed by
     * try-with-resources and the method returns.
     */
    private static void waitFor(int port) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("redis-server did not start");
    }
}
