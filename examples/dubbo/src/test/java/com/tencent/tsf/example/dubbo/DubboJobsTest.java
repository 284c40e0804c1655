package com.tencent.tsf.example.dubbo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.Service;
import com.tencent.tsf.atom.adaptor.tsf.common.TsfContext;
import com.tencent.tsf.atom.common.context.Context;
import com.tencent.tsf.atom.extensions.dubbo.filter.AtomProviderFilter;
import com.tencent.tsf.atom.extensions.dubbo.registry.AtomDubboRegistry;
import com.tencent.tsf.atom.monitor.invocation.InvocationStatAccessorFactory;
import com.tencent.tsf.atom.monitor.invocation.reporter.InvocationStatReporter;
import com.tencent.tsf.stubs.consul.ConsulAgentStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.util.FileSystemUtils;

/**
 * The example's provider and consumer in one JVM, against the Consul agent stand-in.
 */
class DubboJobsTest {

    /**
     * Consul service name: the interface's full name with dots turned into dashes. Registry ids,
     * KV paths and monitor lines all use it.
     */
    static final String SERVICE = "com-tencent-tsf-example-dubbo-DemoService";
    /**
     * The trace and monitor logs go into the trace and monitor subfolders, and logs(kind) reads
     * them back.
     */
    static final File LOGS = new File("target/dubbo-test-logs");
    /**
     * Started on a free port (0) in start. Its port reaches both applications through
     * tsf_consul_port.
     */
    static final ConsulAgentStandIn CONSUL = new ConsulAgentStandIn();
    static ConsulClient consulClient;
    static ConfigurableApplicationContext provider;
    static ConfigurableApplicationContext consumer;
    static DemoService demoService;

    @BeforeAll
    static void start() throws IOException {
        // Old logs are removed, so the log checks see only lines from this run.
        FileSystemUtils.deleteRecursively(LOGS);
        CONSUL.start(0);
        consulClient = new ConsulClient("127.0.0.1", CONSUL.getPort());
        // Set as system properties before either context starts, so both read the same Consul
        // address and identity.
        System.setProperty("tsf_consul_ip", "127.0.0.1");
        System.setProperty("tsf_consul_port", String.valueOf(CONSUL.getPort()));
        System.setProperty("tsf_namespace_id", "ns-test");
        System.setProperty("tsf_instance_id", "ins-1");
        System.setProperty("tsf_token", "token-1");
        System.setProperty("trace.log.path", LOGS + "/trace");
        System.setProperty("monitor.log.path", LOGS + "/monitor");
        // Port 0 lets each web server take a free port, so the two contexts don't clash.
        provider = new SpringApplicationBuilder(DubboApplication.class).run("--dubbo.role=provider", "--server.port=0");
        // a second Spring Boot start in one JVM would set up logging again and drop the trace log's appender
        System.setProperty(LoggingSystem.SYSTEM_PROPERTY, LoggingSystem.NONE);
        consumer = new SpringApplicationBuilder(DubboApplication.class).run("--dubbo.role=consumer", "--server.port=0");
        // Cleared once the consumer is up, so any later Spring start in this JVM sets up logging
        // as usual.
        System.clearProperty(LoggingSystem.SYSTEM_PROPERTY);
        // The consumer's reference proxy. Its calls find the provider through Consul.
        demoService = consumer.getBean(DemoService.class);
    }

    @AfterAll
    static void stop() {
        consumer.close();
        provider.close();
        CONSUL.stop();
    }

    @Test
    void providerRegistersItsDubboUrlAndApiMetas() throws IOException {
        // The id is dubbo-<instance id>-<service>, here
        // dubbo-ins-1-com-tencent-tsf-example-dubbo-DemoService.
        Service registered = consulClient.getAgentServices().getValue().get("dubbo-ins-1-" + SERVICE);

        assertThat(registered.getService()).isEqualTo(SERVICE);
        assertThat(registered.getMeta()).containsEntry("protocol", "dubbo").containsEntry("TSF_NAMESPACE_ID", "ns-test");
        assertThat(registered.getMeta().get("TSF_DUBBO_URL")).startsWith("dubbo://")
                .contains("interface=com.tencent.tsf.example.dubbo.DemoService");
        // TSF_API_METAS is gzip-compressed and then Base64-encoded. Decoding undoes both steps to
        // give swagger JSON text.
        byte[] apiMetas = Base64.getDecoder().decode(registered.getMeta().get("TSF_API_METAS"));
        String swagger = new String(new GZIPInputStream(new ByteArrayInputStream(apiMetas)).readAllBytes(), StandardCharsets.UTF_8);
        // The path and description come from the TsfDubboApiMethod annotation on
        // DemoService.hello.
        assertThat(swagger).contains("\"/hello\"", "\"x-dubbo-method-name\":\"hello\"", "\"x-dubbo-method-desc\":\"says hello\"");
    }

    @Test
    void consumerCallsTheProviderItFindsAndFollowsItsChanges() {
        assertThat(demoService.hello("a")).startsWith("hello a from ");
        // Picks, from all Dubbo registries in the JVM, the one whose URL has
        // application=dubbo-provider.
        AtomDubboRegistry registry = (AtomDubboRegistry) AbstractRegistryFactory.getRegistries().stream()
                .filter(r -> "dubbo-provider".equals(r.getUrl().getParameter("application"))).findFirst().get();
        // what a destroyed reference's directory does: it unsubscribes, and hears no later change
        URL consumerUrl = registry.getSubscribed().keySet().iterator().next();
        List<List<URL>> heard = new CopyOnWriteArrayList<>();
        NotifyListener destroyed = heard::add;
        registry.subscribe(consumerUrl, destroyed);
        registry.unsubscribe(consumerUrl, destroyed);
        // Cleared after unsubscribing, so only notifications that arrive later would count.
        heard.clear();

        // With the agent's services gone, calls fail until the registration comes back.
        CONSUL.forgetServices();
        await(() -> failsWith("No provider available"));

        // Registers every URL the registry holds once more, which brings the provider back into
        // Consul.
        registry.getRegistered().forEach(registry::doRegister);
        await(() -> failsWith(null));
        // The unsubscribed listener must have heard neither the removal nor the return.
        assertThat(heard).isEmpty();
    }

    @Test
    void rulesFromConsulRouteAuthorizeLimitAndBreakCalls() {
        // Sends calls tagged user=vip only to instances in group none, which the provider isn't
        // in. Tagged calls then find no provider, while untagged calls still succeed.
        String route = "{\"ruleList\":[{\"tagRule\":{\"tags\":[{\"tagField\":\"user\",\"tagOperator\":\"EQUAL\",\"tagValue\":\"vip\"}]},"
                + "\"destList\":[{\"destWeight\":100,\"destItemList\":{\"tags\":[{\"tagField\":\"TSF_GROUP_ID\",\"tagOperator\":\"EQUAL\",\"tagValue\":\"none\"}]}}]}]}";
        // Rules live under <kind>/<namespace>/<service>/data, here
        // route/ns-test/com-tencent-tsf-example-dubbo-DemoService/data.
        consulClient.setKVValue("route/ns-test/" + SERVICE + "/data", route);
        await(() -> failsWithTag("No provider available"));
        assertThat(failsWith(null)).isTrue();
        // Deleted before the next rule, so each rule is checked on its own.
        consulClient.deleteKVValue("route/ns-test/" + SERVICE + "/data");

        // This white list admits only calls tagged user=vip: untagged calls are refused and tagged
        // ones pass.
        consulClient.setKVValue("auth/ns-test/" + SERVICE + "/data", "{\"type\":\"WHITE_LIST\",\"tagRule\":{\"tags\":"
                + "[{\"tagField\":\"user\",\"tagOperator\":\"EQUAL\",\"tagValue\":\"vip\"}]}}");
        await(() -> failsWith("Auth failed."));
        assertThat(failsWithTag(null)).isTrue();
        // a plain Dubbo caller sends no service name: the provider's own rule still applies
        Invoker<?> service = Mockito.mock(Invoker.class);
        Mockito.when(service.getUrl()).thenReturn(URL.valueOf("dubbo://127.0.0.1:20880/com.tencent.tsf.example.dubbo.DemoService"));
        // Drops any attachments an earlier call left on this thread's context.
        RpcContext.removeContext();
        assertThatThrownBy(() -> new AtomProviderFilter().invoke(service, new RpcInvocation("hello", new Class<?>[] {String.class}, new Object[] {"x"})))
                .hasMessage("Auth failed.");

        // failureRateThreshold 100 with minimumNumberOfCalls 2: after two recorded calls that all
        // failed, the breaker opens for the whole service.
        consulClient.setKVValue("circuitbreaker/ns-test/" + SERVICE + "/data",
                "{\"isolationLevel\":\"SERVICE\",\"failureRateThreshold\":100,\"minimumNumberOfCalls\":2}");
        // two refused calls in a row open the breaker: then even a call the rules let in is stopped
        await(() -> !failsWith(null) & !failsWith(null) & failsWithTag("CircuitBreaker Error. IsolationLevel : SERVICE"));
        consulClient.deleteKVValue("circuitbreaker/ns-test/" + SERVICE + "/data");
        consulClient.deleteKVValue("auth/ns-test/" + SERVICE + "/data");
        // Waits until untagged calls succeed again, however long the breaker stays open.
        await(() -> failsWith(null));

        // The quota is one call per 60 seconds, so after one call in the window the next is
        // refused.
        consulClient.setKVValue("ratelimit/ns-test/" + SERVICE + "/data", "[{\"ruleId\":\"r1\",\"duration\":60,\"totalQuota\":1}]");
        await(() -> failsWith("Rate limit failed."));
        consulClient.deleteKVValue("ratelimit/ns-test/" + SERVICE + "/data");
    }

    @Test
    void callsAreWrittenAsSpansAndAsEachMinutesStats() throws Exception {
        // Minute number (ms / 60000): 120000 ms gives minute 2. Stats are grouped by these
        // minutes.
        long minute = System.currentTimeMillis() / 60000;
        demoService.hello("stats");
        // The consumer's CLIENT span and the provider's SERVER span are both written to the trace
        // log, but not at once, so this polls.
        await(() -> logs("trace").contains("\"kind\":\"CLIENT\"") && logs("trace").contains("\"kind\":\"SERVER\""));
        assertThat(logs("trace")).contains("\"remoteInterface\":\"hello\"", "\"resultStatus\":\"200\"");

        // Waits for the call's minute to end, then half a second more, so that minute is complete
        // before the report.
        while (System.currentTimeMillis() / 60000 == minute) {
            Thread.sleep(200);
        }
        Thread.sleep(500);
        ((InvocationStatReporter) ReflectionTestUtils.getField(InvocationStatAccessorFactory.class, "invocationStatReporter"))
                .reportToLogFile();
        await(() -> logs("monitor").contains("\"kind\":\"CLIENT\""));
        // The CLIENT line names the remote service and interface, and the SERVER line carries
        // status code 200.
        assertThat(logs("monitor")).contains("\"remote\":{\"service\":\"" + SERVICE + "\",\"interface\":\"hello\"}",
                "\"kind\":\"SERVER\"", "\"status_code\":[{\"code\":\"200\"");
    }

    @Test
    void anExceptionTheServiceThrowsReachesTheCaller() {
        // what the provider's filter gets back when the service throws: a result carrying the exception
        Invoker<?> service = Mockito.mock(Invoker.class);
        // An RpcResult holding the exception, the form the provider filter gets back when the
        // service throws.
        Mockito.when(service.invoke(Mockito.any())).thenReturn(new RpcResult(new IllegalStateException("boom")));
        // Attachments are set on this thread's context before the call and removed afterwards, so
        // later tests start clean.
        RpcContext.getContext().setAttachment("_sn", SERVICE).setAttachment("_usn", "dubbo-consumer");
        try {
            Result result = new AtomProviderFilter().invoke(service, new RpcInvocation("hello", new Class<?>[] {String.class}, new Object[] {"x"}));
            // The exception stays inside the result instead of being thrown by the filter.
            assertThat(result.getException()).hasMessage("boom");
        } finally {
            RpcContext.removeContext();
        }
    }

    @Test
    void tagsTheConsumerSendsAreReadByTheProviderUnchanged() {
        // the consumer's filter sends the tags as JSON, the provider's filter reads them back
        TsfContext.putTag("user", "a+b%", Tag.ControlFlag.TRANSITIVE);
        try {
            // Serializes, reads back into the same context, then serializes again; the value must
            // come out as it went in.
            Context.deserializeUserTags(Context.serializeUserTags());
            assertThat(Context.serializeUserTags()).contains("\"a+b%\"");
        } finally {
            // Resets the thread's context, so the tag doesn't reach later calls.
            Context.reset();
        }
    }

    /**
     * Whether a call fails with a message containing the text (with null: whether it succeeds).
     */
    static boolean failsWith(String message) {
        try {
            demoService.hello("x");
            return message == null;
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so contains never throws.
            return message != null && String.valueOf(e.getMessage()).contains(message);
        }
    }

    static boolean failsWithTag(String message) {
        // Adds user=vip for this one call. The finally block resets the context so the tag can't
        // leak into untagged checks.
        TsfContext.putTag("user", "vip", Tag.ControlFlag.TRANSITIVE);
        try {
            return failsWith(message);
        } finally {
            Context.reset();
        }
    }

    static String logs(String kind) {
        StringBuilder all = new StringBuilder();
        // Matches both current and rolled logs, e.g. trace.log and trace.log.1.
        File[] files = new File(LOGS, kind).listFiles((dir, name) -> name.endsWith(".log") || name.matches(".*\\.log\\.\\d+"));
        // listFiles returns null when the folder doesn't exist yet, which counts as no logs.
        for (File file : files == null ? new File[0] : files) {
            try {
                all.append(Files.readString(file.toPath()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return all.toString();
    }

    static void await(BooleanSupplier condition) {
        // Allows ten seconds at most, checking every 100 ms. Past the deadline the assertion fails
        // the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("condition met in time").isLessThan(deadline);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
