/*
 * Posts discovery events to a local event master receiver and checks the request. The collector
 * bean is built in a Spring context with the femas context configuration and with settings naming
 * the event master, application, instance, app id and token. One error and one success are
 * recorded, and report sends them.
 */
package com.tencent.tsf.event;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import com.tencent.tsf.femas.extension.springcloud.common.instrumentation.FemasContextAutoConfiguration;
import com.tencent.tsf.stubs.eventmaster.EventMaster;

import static org.assertj.core.api.Assertions.assertThat;

class DiscoveryEventCollectorTest {

    static class Registry {
        @Bean
        DiscoveryEventCollector discoveryEventCollector() {
            return new DiscoveryEventCollector();
        }
    }

    @Test
    void registerAndHeartbeatErrorsArePostedToEventMaster() throws Exception {
        EventMaster eventMaster = EventMaster.start(0);
        try {
            // the femas context as the application has it: its settings are read when the web server is up
            new ApplicationContextRunner().withUserConfiguration(FemasContextAutoConfiguration.class, Registry.class)
                    .withPropertyValues("tsf_event_master_ip=127.0.0.1", "tsf_event_master_port=" + eventMaster.getPort(),
                            "spring.application.name=order svc", "tsf_instance_id=ins-1", "tsf_app_id=app-1", "tsf_token=tk-1")
                    .run(context -> {
                        DiscoveryEventCollector collector = context.getBean(DiscoveryEventCollector.class);
                        // as TsfServiceRegistry and TsfRegistryTtlScheduler call it
                        collector.addDiscoveryErrorEvent(DiscoveryErrorType.REGISTER_ERROR, "服务注册失败");
                        // A success event still carries the error type as its errortype dimension,
                        // with status 0.
                        collector.addDiscoverySuccessEvent(DiscoveryErrorType.HEART_BEAT_ERROR);
                        collector.report();
                    });
            // Waits up to five seconds for the post, which is read after the context has closed.
            EventMaster.Post post = eventMaster.poll(5, TimeUnit.SECONDS);
            // The space in the application name is written as +, and the instance id follows it.
            assertThat(post.path).isEqualTo("/v1/event/order+svc/ins-1");
            assertThat(post.query).isEqualTo("token=tk-1");
            // The error event has status 1 and an error_reason pair, and the success event has
            // status 0. Region is empty because no region setting is given, and the reason appears
            // as written rather than escaped.
            assertThat(post.body).startsWith("{\"eventData\":[{\"occurTime\":")
                    .contains("\"eventName\":\"ins_discover_err\",\"status\":1,")
                    .contains("{\"key\":\"errortype\",\"value\":\"REGISTER_ERROR\"}")
                    .contains("{\"key\":\"error_reason\",\"value\":\"服务注册失败\"}")
                    .contains("\"status\":0,").contains("{\"key\":\"errortype\",\"value\":\"HEART_BEAT_ERROR\"}")
                    .endsWith("\"appId\":\"app-1\",\"region\":\"\"}");
        } finally {
            eventMaster.stop();
        }
    }
}
