/*
 * Stand-in for the task-schedule worker client's task factory SPI (com.tencent.cloud.task): the
 * application's bean that makes the tasks the scheduling server assigns. The SDK only passes it on.
 */
package com.tencent.cloud.task.worker.spi;

public interface ExecutableTaskFactory {
}
