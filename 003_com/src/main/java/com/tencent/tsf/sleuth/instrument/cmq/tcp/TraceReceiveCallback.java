/*
 * Wraps a caller's receive callback for asynchronous receives: a successful result is unwrapped
 * and its span extracted by the interceptor before the caller sees it, while exceptions pass
 * straight through.
 */
package com.tencent.tsf.sleuth.instrument.cmq.tcp;

import com.qcloud.cmq.client.consumer.ReceiveCallback;
import com.qcloud.cmq.client.consumer.ReceiveResult;

public class TraceReceiveCallback implements ReceiveCallback {

	private final ReceiveCallback customerCallback;
	private final TraceCMQTcpInterceptor interceptor;
	private final String queueName;

	public TraceReceiveCallback(ReceiveCallback customerCallback,
	                                   TraceCMQTcpInterceptor interceptor, String queueName) {
		this.customerCallback = customerCallback;
		this.interceptor = interceptor;
		this.queueName = queueName;
	}

	@Override
	public void onSuccess(ReceiveResult receiveResult) {
		// Runs on whichever thread delivers the result, so the span scope kept by
		// processReceiveSpan lives in that thread's ThreadLocal.
		ReceiveResult newResult = interceptor.processReceiveSpan("receiveIntercept", receiveResult, "receiveIntercept/"+queueName);
		customerCallback.onSuccess(newResult);
	}

	@Override
	public void onException(Throwable throwable) {
		customerCallback.onException(throwable);
	}
}
