package com.tencent.tsf.sleuth.instrument.redis;

import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.get;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.span;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.tag;
import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.JsonObject;
import com.tencent.tsf.sleuth.instrument.TracingTestApplication;

import java.net.Socket;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Redis commands through Jedis and through Lettuce give client spans named after the command.
 * Starts redis-server (Debian's, installed by .ci/run) on a free port.
 */
class RedisTracingTest {

    @Configuration
    static class Jedis {

        @Bean
        JedisConnectionFactory jedisConnectionFactory(org.springframework.boot.autoconfigure.data.redis.RedisProperties redis) {
            return new JedisConnectionFactory(new RedisStandaloneConfiguration(redis.getHost(), redis.getPort()));
        }
    }

    @Test
    void jedisAndLettuceCommandsGiveSpans() throws Exception {
        int port = TracingTestApplication.freePort();
        Process redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            waitFor(port);
            String key = UUID.randomUUID().toString();
            String[] properties = {"spring.redis.host=127.0.0.1", "spring.redis.port=" + port,
                    "spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration"};
            // Lettuce: the connection factory Spring Boot makes
            try (ConfigurableApplicationContext context = TracingTestApplication.run(Object.class, properties)) {
                StringRedisTemplate lettuce = context.getBean(StringRedisTemplate.class);
                lettuce.opsForValue().set(key, "lettuce");
                assertThat(lettuce.opsForValue().get(key)).isEqualTo("lettuce");
            }
            JsonObject lettuceSet = span(s -> "redis.set".equals(get(s, "name")) && port == remotePort(s));
            assertThat(get(lettuceSet, "kind")).isEqualTo("CLIENT");
            assertThat(tag(lettuceSet, "method")).isEqualTo("redis.set");
            assertThat(tag(lettuceSet, "resultStatus")).isEqualTo("success");
            // Jedis
            try (ConfigurableApplicationContext context = TracingTestApplication.run(Jedis.class, properties)) {
                StringRedisTemplate jedis = new StringRedisTemplate(context.getBean(JedisConnectionFactory.class));
                jedis.opsForValue().set(key, "jedis");
                assertThat(jedis.opsForValue().get(key)).isEqualTo("jedis");
            }
            JsonObject jedisGet = span(s -> "get".equals(get(s, "name")) && String.valueOf(tag(s, "arguments")).contains(key));
            assertThat(get(jedisGet, "kind")).isEqualTo("CLIENT");
            assertThat(tag(jedisGet, "level")).isEqualTo("Redis");
            assertThat(tag(jedisGet, "resultStatus")).isEqualTo("success");
            assertThat(remotePort(jedisGet)).isEqualTo(port);
        } finally {
            redis.destroy();
            redis.waitFor();
        }
    }

    private static int remotePort(JsonObject span) {
        JsonObject remote = span.getAsJsonObject("remoteEndpoint");
        return remote == null || !remote.has("port") ? 0 : remote.get("port").getAsInt();
    }

    private static void waitFor(int port) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("redis-server did not start");
    }
}
