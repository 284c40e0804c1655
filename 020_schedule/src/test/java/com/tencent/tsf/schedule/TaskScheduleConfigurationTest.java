package com.tencent.tsf.schedule;

import com.tencent.cloud.task.worker.TaskScheduleClient;
import com.tencent.cloud.task.worker.spi.ExecutableTaskFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.support.SpringFactoriesLoader;

import static org.assertj.core.api.Assertions.assertThat;

class TaskScheduleConfigurationTest {

    static class ReportFactory implements ExecutableTaskFactory {
    }

    static class CleanupFactory implements ExecutableTaskFactory {
    }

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

    private final Logger clientLog = Logger.getLogger(TaskScheduleClient.class.getName());

    private final List<String> said = new CopyOnWriteArrayList<>();

    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            said.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(TaskScheduleConfiguration.class))
            .withPropertyValues("tct.enabled=true", "tct.server.host=127.0.0.1", "tct.server.port=7000",
                    "tsf_group_id=group-a", "tsf_instance_id=ins-1", "tsf_token=tok");

    @BeforeEach
    void listen() {
        clientLog.addHandler(handler);
    }

    @AfterEach
    void stopListening() {
        clientLog.removeHandler(handler);
    }

    @Test
    void workerStartsWithSettingsAndFactoryAndStopsAtShutdown() {
        assertThat(SpringFactoriesLoader.loadFactoryNames(EnableAutoConfiguration.class, getClass().getClassLoader()))
                .contains(TaskScheduleConfiguration.class.getName());
        runner.withUserConfiguration(Factories.class)
                .withPropertyValues("tct.client.properties.[task.factory.name]=" + CleanupFactory.class.getName())
                .run(context -> assertThat(said).singleElement().asString()
                        .startsWith("task schedule client started: groupId=group-a, deviceId=ins-1, token=tok, "
                                + "server=127.0.0.1:7000, factory=" + CleanupFactory.class.getName()));
        assertThat(said).hasSize(2);
        assertThat(said.get(1)).startsWith("task schedule client stopped");
    }

    @Test
    void workerStartsWithoutClientProperties() {
        runner.run(context -> assertThat(context).hasNotFailed());
        assertThat(said.get(0)).contains("factory=null");
    }
}
