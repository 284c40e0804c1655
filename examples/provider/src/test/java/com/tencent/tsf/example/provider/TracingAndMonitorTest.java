package com.tencent.tsf.example.provider;

import static org.assertj.core.api.Assertions.assertThat;

import brave.Span;
import brave.Tracer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.monitor.invocation.InvocationEndpoint;
import com.tencent.tsf.monitor.invocation.InvocationStat;
import com.tencent.tsf.monitor.invocation.InvocationStatAggregation;
import com.tencent.tsf.monitor.invocation.InvocationStatCollection;
import com.tencent.tsf.monitor.invocation.reporter.InvocationStatReporter;
import com.tencent.tsf.monitor.util.RandomUtils;
import com.tencent.tsf.sleuth.context.TsfTracingContext;
import com.tencent.tsf.sleuth.context.TsfTracingContextHolder;
import com.tencent.tsf.sleuth.log.TsfTracingLoggingApplicationListener;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TracingAndMonitorTest {

    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();

    @BeforeAll
    static void consul() throws IOException {
        CONSUL.start(0);
        System.setProperty("spring.cloud.consul.port", String.valueOf(CONSUL.getPort()));
    }

    @AfterAll
    static void stop() {
        CONSUL.stop();
    }

    /**
     * The random port the provider listens on; the tests call its /hello through it.
     */
    @LocalServerPort
    int port;

    @Autowired
    Tracer tracer;

    @Autowired
    RestTemplate restTemplate;

    @Autowired
    HttpClientBuilder httpClientBuilder;

    @Autowired
    InvocationStatCollection invocationStatCollection;

    @Autowired
    InvocationStatAggregation invocationStatAggregation;

    @Autowired
    InvocationStatReporter invocationStatReporter;

    @Autowired
    ScheduledTaskHolder scheduledTasks;

    /**
     * Clears the tracing and femas contexts left by earlier tests, so a test sees only the fields
     * it sets.
     */
    @BeforeEach
    void cleanThread() {
        TsfTracingContextHolder.remove();
        ContextFactory.getContextInstance().reset();
    }

    @Test
    void finishedSpansAreWrittenToTheTraceLogAdjustedFromTheTracingContext() throws Exception {
        // A fresh path per run, so that only this run's span matches in a log that may hold
        // earlier runs.
        String api = "/job-" + UUID.randomUUID();
        TsfTracingContext context = TsfTracingContextHolder.get();
        context.setLocalInterface(api);
        context.setClientServiceName("caller");
        context.setServerResultStatus("200");
        TsfContext.putTag("user", "alice");

        // A bare server span with no name; the assertions expect its name, remote service and tags
        // to come from the tracing context set above.
        tracer.newTrace().kind(Span.Kind.SERVER).start().finish();

        // Exactly one logged span must carry this localInterface.
        JsonObject span = spans(s -> api.equals(tag(s, "localInterface")), 1).get(0);
        assertThat(span.get("name").getAsString()).isEqualTo(api);
        assertThat(span.getAsJsonObject("localEndpoint").get("serviceName").getAsString()).isEqualTo("provider");
        assertThat(span.getAsJsonObject("remoteEndpoint").get("serviceName").getAsString()).isEqualTo("caller");
        assertThat(tag(span, "resultStatus")).isEqualTo("200");
        // A tag put on TsfContext shows up with a custom. prefix.
        assertThat(tag(span, "custom.user")).isEqualTo("alice");
    }

    @Test
    void httpCallsGetClientAndServerSpansWithTheTsfFields() throws Exception {
        // what load balancing and unit routing put in the context for the instance they chose
        TsfCoreContext core = TsfCoreContextHolder.get();
        core.setDownstreamNamespaceId("namespace-b");
        core.setDownstreamApplicationId("application-b");
        core.setDownstreamGroupId("group-b");
        core.setDestTsfUnitId("unit-b");
        // The parent gives both calls one trace id; it has no kind, so the filter below leaves it
        // out.
        Span parent = tracer.newTrace().name("test").start();
        try (Tracer.SpanInScope scope = tracer.withSpanInScope(parent);
             CloseableHttpClient client = httpClientBuilder.build()) {
            restTemplate.getForObject("http://127.0.0.1:" + port + "/hello", String.class);
            client.execute(new HttpGet("http://127.0.0.1:" + port + "/hello")).close();
        } finally {
            parent.finish();
        }

        // Each of the two calls gives a client span and a server span: four spans with a kind in
        // this trace.
        List<JsonObject> calls = spans(s -> parent.context().traceIdString().equals(s.get("traceId").getAsString())
                && s.has("kind"), 4);
        // The first client span found; the downstream fields were set before either call.
        JsonObject restClient = calls.stream().filter(s -> "CLIENT".equals(s.get("kind").getAsString())).findFirst().get();
        assertThat(tag(restClient, "remote.namespace-id")).isEqualTo("namespace-b");
        assertThat(tag(restClient, "remote.application-id")).isEqualTo("application-b");
        assertThat(tag(restClient, "remote.group-id")).isEqualTo("group-b");
        assertThat(tag(restClient, "remote.tsf-unit-id")).isEqualTo("unit-b");
        // each client span is joined by the server span of the call it made
        for (JsonObject client : calls.stream().filter(s -> "CLIENT".equals(s.get("kind").getAsString())).collect(Collectors.toList())) {
            assertThat(tag(client, "resultStatus")).isEqualTo("200");
            // A call's server span has the same id as the client span that made it.
            assertThat(calls).anyMatch(s -> "SERVER".equals(s.get("kind").getAsString()) && s.get("id").equals(client.get("id"))
                    && "/hello".equals(tag(s, "localInterface")) && "200".equals(tag(s, "resultStatus")));
        }
        // the server span of the RestTemplate call knows the caller's namespace, application and group
        assertThat(calls).anyMatch(s -> "namespace-a".equals(tag(s, "destination.namespace-id"))
                && "application-a".equals(tag(s, "destination.application-id")) && "group-a".equals(tag(s, "destination.group-id")));
    }

    @Test
    void eachMinuteThePreviousMinutesStatsPerEndpointAreWrittenToTheMonitorLog() throws Exception {
        // The reporter is scheduled by a cron that fires at second 0 of every minute.
        assertThat(scheduledTasks.getScheduledTasks()).anyMatch(t -> t.getTask() instanceof CronTask
                && "0 0/1 * * * ?".equals(((CronTask) t.getTask()).getExpression())
                && t.getTask().getRunnable().toString().endsWith("InvocationStatReporter.reportToLogFile"));

        // a call to an endpoint that began a minute ago, as the tracing filter collects it, twice
        String api = "/stat-" + UUID.randomUUID();
        for (long duration : new long[] {120_000L, 40_000L}) {
            // getBegin is moved back 60 s, so the stat counts as begun a minute ago, in the minute
            // that reportToLogFile writes.
            InvocationStat stat = new InvocationStat(RandomUtils.createRandomId(), api) {
                @Override
                public Long getBegin() {
                    return super.getBegin() - 60_000;
                }
            };
            stat.setKind(InvocationStat.Kind.SERVER);
            InvocationEndpoint local = new InvocationEndpoint();
            local.setServiceName("provider");
            local.setInterfaceName(api);
            local.setMethod("GET");
            stat.setLocal(local);
            stat.setStatusCode("200");
            // Going by the assertions below, 120_000 falls in range_100_200_ms and 40_000 in
            // range_50_ms.
            stat.setDuration(duration);
            invocationStatCollection.putInvocationStat(stat);
        }
        JsonObject line = null;
        // Up to 50 tries, 100 ms apart, each running the report and rescanning the monitor log for
        // a line with this api.
        for (int i = 0; i < 50 && line == null; i++) {
            Thread.sleep(100);
            // what the schedule runs at the start of each minute
            invocationStatReporter.reportToLogFile();
            line = monitorLines().stream().filter(l -> l.contains(api)).map(l -> JsonParser.parseString(l).getAsJsonObject())
                    .findFirst().orElse(null);
        }
        assertThat(line).isNotNull();
        assertThat(line.get("kind").getAsString()).isEqualTo("SERVER");
        assertThat(line.getAsJsonObject("local").get("service").getAsString()).isEqualTo("provider");
        JsonObject invocation = line.getAsJsonObject("invocation");
        // Both stats are aggregated into one line: 2 calls, both with status 200.
        assertThat(invocation.get("sum_amount").getAsLong()).isEqualTo(2);
        assertThat(invocation.getAsJsonObject("status_serial").get("successful").getAsLong()).isEqualTo(2);
        assertThat(invocation.getAsJsonObject("duration").get("range_100_200_ms").getAsLong()).isEqualTo(1);
        assertThat(invocation.getAsJsonObject("duration").get("range_50_ms").getAsLong()).isEqualTo(1);

        // a call served now is collected for this minute
        if (LocalTime.now().getSecond() >= 57) {
            Thread.sleep(4000);
        }
        restTemplate.getForObject("http://127.0.0.1:" + port + "/hello", String.class);
        List<InvocationStatAggregation.AggregatedStat> thisMinute = new ArrayList<>();
        for (int i = 0; i < 50 && thisMinute.isEmpty(); i++) {
            Thread.sleep(100);
            long now = System.currentTimeMillis() / 1000;
            // now - now % 60 is the start of the current minute in epoch seconds; for example,
            // 1000 gives 960.
            thisMinute = invocationStatAggregation.getAggregatedStatListByTimestamp(now - now % 60);
        }
        assertThat(thisMinute).anyMatch(a -> a.getKind() == InvocationStat.Kind.SERVER
                && "/hello".equals(a.getLocal().getInterfaceName()) && a.getCode().containsKey("200"));
    }

    static List<String> monitorLines() throws IOException {
        List<String> lines = new ArrayList<>();
        // The directory comes from the tsf.monitor.log.path system property, and only files whose
        // names start with invocation_log are read.
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("tsf.monitor.log.path")))) {
            for (Path f : files.filter(f -> f.getFileName().toString().startsWith("invocation_log")).collect(Collectors.toList())) {
                lines.addAll(Files.readAllLines(f));
            }
        }
        return lines;
    }

    static Path traceLog() {
        // The trace log sits under the tracing log path, named after the hash of the main class.
        return Paths.get(TsfTracingLoggingApplicationListener.TSF_TRACING_LOG_PATH,
                "trace_log." + TsfTracingLoggingApplicationListener.HASH_MAIN_CLASS + ".log");
    }

    static String tag(JsonObject span, String key) {
        JsonObject tags = span.getAsJsonObject("tags");
        // Null when the span has no tags or lacks the key.
        return tags == null || !tags.has(key) ? null : tags.get(key).getAsString();
    }

    /** Waits for the reporter and the log appender, both asynchronous. */
    static List<JsonObject> spans(Predicate<JsonObject> which, int count) throws Exception {
        List<JsonObject> found = new ArrayList<>();
        // Rereads the whole log every 100 ms, for up to 10 s, until enough spans match.
        for (int i = 0; i < 100 && found.size() < count; i++) {
            Thread.sleep(100);
            if (Files.exists(traceLog())) {
                found = Files.readAllLines(traceLog()).stream().map(l -> JsonParser.parseString(l).getAsJsonObject())
                        .filter(which).collect(Collectors.toList());
            }
        }
        // Exactly count spans must match, so finding more than count fails as well.
        assertThat(found).hasSize(count);
        return found;
    }
}
