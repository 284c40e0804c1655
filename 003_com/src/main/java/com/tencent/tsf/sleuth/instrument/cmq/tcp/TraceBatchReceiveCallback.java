/*
 * Wraps a caller's batch-receive callback so each successful batch first goes through the
 * interceptor's span processing, and the caller receives the result that processing returns;
 * failures pass straight to the caller with no span work.
 */
package com.tencent.tsf.sleuth.instrument.cmq.tcp;

import com.qcloud.cmq.client.consumer.BatchReceiveCallback;
import com.qcloud.cmq.client.consumer.BatchReceiveResult;

public class TraceBatchReceiveCallback implements BatchReceiveCallback{

	private final BatchReceiveCallback customerCallback;

	private final TraceCMQTcpInterceptor interceptor;

	private final String queueName;

	public TraceBatchReceiveCallback(BatchReceiveCallback customerCallback, TraceCMQTcpInterceptor interceptor, String queueName) {
		this.customerCallback = customerCallback;
		this.interceptor = interceptor;
		this.queueName = queueName;
	}

	@Override
	public void onSuccess(BatchReceiveResult receiveResult) {
		// The span name appends the queue name, so a queue named "orders" gives
		// "batchReceiveIntercept/orders".
		BatchReceiveResult newReceiveResult = interceptor.processBatchReceiveSpan("batchReceiveIntercept", receiveResult, "batchReceiveIntercept/"+queueName);
		customerCallback.onSuccess(newReceiveResult);
	}

	@Override
	public void onException(Throwable e) {
		// Exceptions skip the interceptor entirely.
		customerCallback.onException(e);
	}
}
