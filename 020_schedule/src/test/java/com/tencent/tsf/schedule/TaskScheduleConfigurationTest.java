/*
 * Checks that TaskScheduleConfiguration, listed as an auto-configuration, starts a task schedule
 * client with the tct.server address, the tsf_* identity and the chosen task factory, and stops it
 * when the context closes. The shared runner turns tct on and supplies the server and identity
 * properties, and each test adds its own factories or client properties. The client's start and
 * stop are checked only through captured console output.
 */
package com.tencent.tsf.schedule;

import com.tencent.cloud.task.worker.spi.ExecutableTaskFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.support.SpringFactoriesLoader;

import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith(OutputCaptureExtension.class)
class TaskScheduleConfigurationTest {

    static class ReportFactory implements ExecutableTaskFactory {
    }

    static class CleanupFactory implements ExecutableTaskFactory {
    }

    /**
     * With two factory beans in the context, the logged factory shows which one task.factory.name
     * selected.
     */
    static class Factories {
        @Bean
        ReportFactory reportFactory() {
            return new ReportFactory();
        }

        @Bean
        CleanupFactory cleanupFactory() {
            return new CleanupFactory();
        }
    }

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(TaskScheduleConfiguration.class))
            .withPropertyValues("tct.enabled=true", "tct.server.host=127.0.0.1", "tct.server.port=7000",
                    "tsf_group_id=group-a", "tsf_instance_id=ins-1", "tsf_token=tok");

    @Test
    void workerStartsWithSettingsAndFactoryAndStopsAtShutdown(CapturedOutput output) {
        // The configuration must be listed under EnableAutoConfiguration in spring.factories, or
        // applications would not load it.
        assertThat(SpringFactoriesLoader.loadFactoryNames(EnableAutoConfiguration.class, getClass().getClassLoader()))
                .contains(TaskScheduleConfiguration.class.getName());
        // The bracketed key keeps the dotted name task.factory.name as one map key instead of
        // nested properties.
        runner.withUserConfiguration(Factories.class)
                .withPropertyValues("tct.client.properties.[task.factory.name]=" + CleanupFactory.class.getName())
                .run(context -> assertThat(output.getOut()).contains("task schedule client started: groupId=group-a, "
                        + "deviceId=ins-1, token=tok, server=127.0.0.1:7000, factory=" + CleanupFactory.class.getName())
                        .doesNotContain("task schedule client stopped"));
        // Checked after run returns, because the runner closes the context there and the client
        // logs its stop.
        assertThat(output.getOut()).contains("task schedule client stopped");
    }

    @Test
    void workerStartsWithoutClientProperties(CapturedOutput output) {
        runner.run(context -> assertThat(context).hasNotFailed());
        // With no client properties the map stays empty, yet the worker starts and logs no factory
        // name.
        assertThat(output.getOut()).contains("factory=null");
    }
}
