package com.tencent.tsf.example.provider;

import com.tencent.cloud.task.worker.spi.ExecutableTaskFactory;

import org.springframework.stereotype.Component;

/**
 * The task factory the task-schedule worker is started with (tct.client.properties in application.yml).
 */
@Component
public class ProviderTaskFactory implements ExecutableTaskFactory {
}
