/*
 * Boots a web application on a random port whose /caller endpoint puts tags and then calls the
 * application's own /callee endpoint, and checks the tags and upstream metadata the callee sees.
 * Other tests check the tag limits, that a setter on the held context can be read back through
 * TsfContextCore, that an async task started through TsfCompletableFutureUtils sees the caller's
 * tag and source tag, and that every run of a @TsfScheduled task starts with no tags even though
 * each run puts one. The context is reset after each test, so tags put on the JUnit thread do not
 * carry into the next test.
 */
package org.springframework.tsf.core;

import com.tencent.tsf.async.TsfCompletableFutureUtils;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.exception.TsfContextException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The context jobs through a service that calls itself: tags and metadata in headers, context in
 * async tasks and in scheduled tasks.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.application.name=context-caller",
		"tsf_namespace_id=namespace-a",
		"tsf_application_id=application-a",
		"tsf_group_id=group-a",
		"spring.cloud.consul.enabled=false",
		"spring.cloud.consul.config.enabled=false",
		"spring.cloud.gateway.enabled=false",
		"spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration,"
				+ "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration,"
				+ "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration,"
				+ "org.springframework.cloud.gateway.config.GatewayRedisAutoConfiguration"})
class TsfContextJobsTest {

	// Relative paths such as "/caller" are resolved against the random port.
	@Autowired
	private TestRestTemplate client;

	@Autowired
	private ScheduledTask scheduledTask;

	@AfterEach
	void clearContext() {
		ContextFactory.getContextInstance().reset();
	}

	@Test
	void tagsAndMetadataReachTheCalledService() {
		// The caller puts "user" without flags and "color" as TRANSITIVE. The callee sees both as
		// upstream tags, but only "color" as a current tag.
		Map<String, Object> seen = client.getForObject("/caller", Map.class);

		assertThat(seen).containsEntry("upstreamTags", Map.of("user", "alice", "color", "red"))
				.containsEntry("currentTags", Map.of("color", "red"))
				.containsEntry("upstreamService", "context-caller")
				.containsEntry("upstreamNamespace", "namespace-a")
				.containsEntry("upstreamApplication", "application-a");
	}

	@Test
	void tagsOverTheLimitsAreRefused() {
		// A 33-character key and a 129-character value are each refused.
		assertThatThrownBy(() -> TsfContext.putTag("k".repeat(33), "v")).isInstanceOf(TsfContextException.class);
		assertThatThrownBy(() -> TsfContext.putTag("k", "v".repeat(129))).isInstanceOf(TsfContextException.class);
		// Sixteen tags, k0 to k15, are accepted; a seventeenth key is then refused.
		TsfContext.putTags(IntStream.range(0, 16).boxed().collect(Collectors.toMap(i -> "k" + i, i -> "v")));
		assertThatThrownBy(() -> TsfContext.putTag("one-more", "v")).isInstanceOf(TsfContextException.class);
	}

	@Test
	void settersOnTheHeldContextReachTheStore() {
		// The value is set directly on the held object and read back through the holder, while the
		// downstream name is put and read back through TsfContextCore.
		TsfCoreContextHolder.get().setDestTsfId("tsf-b");
		TsfContextCore.putDownstreamServiceName("service-b");

		assertThat(TsfCoreContextHolder.get().getDestTsfId()).isEqualTo("tsf-b");
		assertThat(TsfContextCore.getDownstreamServiceName()).isEqualTo("service-b");
	}

	@Test
	void asyncTasksSeeTheContextAndScheduledTasksStartClean() throws Exception {
		TsfContext.putTag("job", "async");
		// The source tag "service.name" is what getUpstreamServiceName returns, in the task below
		// as on this thread.
		Context.putSourceTag("service.name", "upstream-a");

		// The 5-second limit on get makes a task that hangs fail the test instead of blocking it.
		String seen = TsfCompletableFutureUtils.supplyAsync(
				() -> TsfContextCore.getCurrentTags(Tag.Scene.NO_SPECIFIC).get(0).getValue()
						+ "@" + TsfContext.getUpstreamServiceName()).get(5, TimeUnit.SECONDS);

		assertThat(seen).isEqualTo("async@upstream-a");
		// Polls for up to 100 × 50 ms = 5 s, until the 20 ms fixed-delay task has run at least
		// three times.
		for (int i = 0; i < 100 && scheduledTask.tagsSeen.size() < 3; i++) {
			Thread.sleep(50);
		}
		assertThat(scheduledTask.tagsSeen).hasSizeGreaterThanOrEqualTo(3);
		// Each run put a "run" tag after recording, so an empty list on every run shows that no
		// run saw the previous run's tag.
		assertThat(scheduledTask.tagsSeen).allMatch(List::isEmpty);
	}

	@SpringBootConfiguration
	@EnableAutoConfiguration
	@Import({Endpoints.class, ScheduledTask.class})
	static class Application {

		@Bean
		RestTemplate restTemplate() {
			return new RestTemplate();
		}
	}

	@RestController
	static class Endpoints {

		@Autowired
		private RestTemplate restTemplate;

		@GetMapping("/caller")
		Object caller(HttpServletRequest request) {
			TsfContext.putTag("user", "alice");
			TsfContext.putTags(Map.of("color", "red"), Tag.ControlFlag.TRANSITIVE);
			// getLocalPort is the random port this server listens on, so the request reaches the
			// same application's /callee.
			return restTemplate.getForObject("http://localhost:" + request.getLocalPort() + "/callee", Map.class);
		}

		@GetMapping("/callee")
		Map<String, Object> callee() {
			Map<String, Object> seen = new HashMap<>();
			seen.put("upstreamTags", toMap(TsfContextCore.getUpstreamTags(Tag.Scene.NO_SPECIFIC)));
			seen.put("currentTags", toMap(TsfContextCore.getCurrentTags(Tag.Scene.NO_SPECIFIC)));
			seen.put("upstreamService", TsfContext.getUpstreamServiceName());
			seen.put("upstreamNamespace", TsfContext.getUpstreamNamespaceId());
			seen.put("upstreamApplication", TsfContext.getUpstreamApplicationId());
			return seen;
		}

		private static Map<String, String> toMap(List<Tag> tags) {
			// toMap throws IllegalStateException if two tags share a key.
			return tags.stream().collect(Collectors.toMap(Tag::getKey, Tag::getValue));
		}
	}

	static class ScheduledTask {

		/**
		 * A copy-on-write list, because the scheduler thread adds to it while the test thread
		 * reads it.
		 */
		final List<List<Tag>> tagsSeen = new CopyOnWriteArrayList<>();

		@TsfScheduled(fixedDelay = 20)
		void run() {
			tagsSeen.add(TsfContextCore.getCurrentTags(Tag.Scene.NO_SPECIFIC));
			// Put after recording, so if this tag were still there on the next run, that run would
			// record a non-empty list.
			TsfContext.putTag("run", String.valueOf(tagsSeen.size()));
		}
	}
}
