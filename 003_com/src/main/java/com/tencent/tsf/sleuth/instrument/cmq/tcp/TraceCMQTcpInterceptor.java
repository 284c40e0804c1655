/*
 * Traces CMQ TCP client calls by wrapping each send, publish, receive and delete in the
 * interceptor chain. On the way out, send and publish start a span and wrap each message body in a
 * JSON object. That object carries the injected trace context next to a "cmqbody" key holding the
 * original body; the rebuilt request goes down the chain, and the span is then tagged and
 * finished. On the way in, receive results are parsed back: the body is restored from "cmqbody",
 * the remaining keys go to joinSapn to extract a span, and that span is attached to the returned
 * Message. A single receive also keeps the extracted span current on the calling thread through
 * two ThreadLocals until the next receive on that thread. Asynchronous single receives are routed
 * through TraceReceiveCallback so they get the same treatment.
 */
package com.tencent.tsf.sleuth.instrument.cmq.tcp;

import brave.Span;
import brave.Tracer;
import brave.Tracing;
import brave.propagation.Propagation;
import brave.propagation.TraceContext;

import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.qcloud.cmq.client.client.CMQClientInterceptor;
import com.qcloud.cmq.client.consumer.BatchDeleteCallback;
import com.qcloud.cmq.client.consumer.BatchDeleteResult;
import com.qcloud.cmq.client.consumer.BatchReceiveCallback;
import com.qcloud.cmq.client.consumer.BatchReceiveResult;
import com.qcloud.cmq.client.consumer.DeleteCallback;
import com.qcloud.cmq.client.consumer.DeleteResult;
import com.qcloud.cmq.client.consumer.Message;
import com.qcloud.cmq.client.consumer.ReceiveCallback;
import com.qcloud.cmq.client.consumer.ReceiveResult;
import com.qcloud.cmq.client.netty.CommunicationMode;
import com.qcloud.cmq.client.netty.RemoteException;
import com.qcloud.cmq.client.producer.BatchPublishCallback;
import com.qcloud.cmq.client.producer.BatchPublishResult;
import com.qcloud.cmq.client.producer.BatchSendCallback;
import com.qcloud.cmq.client.producer.BatchSendResult;
import com.qcloud.cmq.client.producer.ProducerImpl;
import com.qcloud.cmq.client.producer.PublishCallback;
import com.qcloud.cmq.client.producer.PublishResult;
import com.qcloud.cmq.client.producer.SendCallback;
import com.qcloud.cmq.client.producer.SendResult;
import com.qcloud.cmq.client.protocol.Cmq;
import com.tencent.tsf.sleuth.instrument.cmq.CMQConstant;
import com.tencent.tsf.sleuth.instrument.cmq.JoinSapn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.json.JacksonJsonParser;
import org.springframework.util.CollectionUtils;

public class TraceCMQTcpInterceptor implements CMQClientInterceptor {

	private static final Logger LOG = LoggerFactory.getLogger(TraceCMQTcpInterceptor.class);
	/**
	 * Writes each propagation header as a string property of the JSON wrapper that later becomes
	 * the message body.
	 */
	private static final Propagation.Setter<JsonObject, String> SETTER = (carrier, key,
			value) -> carrier.addProperty(key, value);
	private static final Propagation.Getter<JsonObject, String> GETTER = (carrier, key) -> {
		if (!carrier.has(key)) {
			return "";
		} else {
			return carrier.get(key).getAsString();
		}

	};

	private final Tracing tracing;
	private final JoinSapn joinSapn;
	/**
	 * Built once in the constructor from the tracing's propagation and SETTER; every rebuild
	 * method reuses it.
	 */
	private final TraceContext.Injector<JsonObject> injector;
	/**
	 * Reads received bodies; a body that is not a JSON object makes parseMap throw, and the
	 * receive paths then keep the message as it was.
	 */
	private final JacksonJsonParser parser = new JacksonJsonParser();
	/**
	 * Per-thread scope and span opened by the last single receive that yielded a span;
	 * processReceiveSpan closes and clears both at the start of the next receive on the same
	 * thread.
	 */
	private final ThreadLocal<Tracer.SpanInScope> receiveScope = new ThreadLocal<>();
	private final ThreadLocal<Span> receiveSpan = new ThreadLocal<>();

	public TraceCMQTcpInterceptor(Tracing tracing, JoinSapn joinSapn) {
		this.tracing = tracing;
		this.joinSapn = joinSapn;
		injector = tracing.propagation().injector(SETTER);
	}


	/**
	 * Marks the span as a client call and lets joinSapn tag action, interface and code. It then
	 * adds resultStatus "success" only when the code equals the success code and "error"
	 * otherwise; a SYNC call that returned nothing gets the error code and so "error". The span is
	 * finished at the end of this method.
	 */
	private void processSendSpan(int resultCode, Span span, String action, String remoteInterface) {
		boolean hasExecption = resultCode != CMQConstant.CMQ_SUCCESS_CODE;
		span.kind(Span.Kind.CLIENT);
		joinSapn.tagSpanInfo(span, action, remoteInterface, resultCode);

		if (!hasExecption) {
			span.tag("resultStatus", "success");
		} else {
			span.tag("resultStatus", "error");
		}
		span.finish();
	}

	/**
	 * Restores a received message and attaches its trace. On a success code it parses the body as
	 * JSON. If there is a "cmqbody" key, it builds a new Message with the same id and receipt
	 * handle and that key's text as data, extracts a span from the other keys, and returns a new
	 * ReceiveResult around it. A failed or null result, a non-JSON body or any exception returns
	 * the input unchanged. TraceReceiveCallback also calls this for async receives.
	 */
	public ReceiveResult processReceiveSpan(String action, ReceiveResult receiveResult, String remoteInterface) {
		// finish the span left in scope by the previous receive, if any
		Tracer.SpanInScope previousScope = receiveScope.get();
		// Closing the scope before finishing the span restores the thread's earlier current span
		// first; both are removed, so a receive that extracts nothing leaves the thread with no
		// kept span.
		if (null != previousScope) {
			receiveScope.remove();
			previousScope.close();
		}
		Span currentSpan = receiveSpan.get();
		if (null != currentSpan) {
			receiveSpan.remove();
			currentSpan.finish();
		}
		if (null != receiveResult && receiveResult.getReturnCode() == CMQConstant.CMQ_SUCCESS_CODE) {
			final String data = receiveResult.getMessage().getData();
			try {
				Map<String, Object> map = parser.parseMap(data);
				JsonObject jsonObject = new JsonObject();
				// Values are cast to String, so a nested object, number or boolean in the body
				// throws ClassCastException, which the catch turns into returning the original
				// result.
				map.keySet().forEach(key -> jsonObject.addProperty(key, (String)map.get(key)));
				// Bodies that were not wrapped by a traced sender lack this key and are returned
				// as received.
				if (!jsonObject.has("cmqbody")) {
					return receiveResult;
				}
				Message message = new Message(receiveResult.getMessage().getMessageId(),
						receiveResult.getMessage().getReceiptHandle(), jsonObject.get("cmqbody").getAsString());

				// Removed so that only the propagation headers reach extractSpan.
				jsonObject.remove("cmqbody");

				Span span = joinSapn.extractSpan(jsonObject, action,
						remoteInterface, CMQConstant.CMQ_SUCCESS_CODE);

				// Only this single-message path puts the span in scope; the batch path just
				// attaches it to each message.
				if (null != span) {
					setCMQIntoSpan(span);
					message.setSpan(span);
				}
				ReceiveResult newResult =  new ReceiveResult(receiveResult.getReturnCode(), receiveResult.getRequestId(),
						receiveResult.getErrorMessage(), message);
                return newResult;

			} catch (Exception e) {
				//ignore
			}
		}
		return receiveResult;
	}

	/**
	 * Per-message version of processReceiveSpan for a successful, non-empty batch. Each wrapped
	 * message is replaced by one with the restored body and its extracted span; unwrapped or
	 * unparsable messages are kept as they are, so the new list keeps the original order and size.
	 * No ThreadLocal state is touched here. A failed, null or empty result is returned unchanged.
	 */
	public BatchReceiveResult processBatchReceiveSpan(String action, BatchReceiveResult batchReceiveResult, String remoteInterface) {
		if (null != batchReceiveResult && batchReceiveResult.getReturnCode() == CMQConstant.CMQ_SUCCESS_CODE
				&& !CollectionUtils.isEmpty(batchReceiveResult.getMessageList())) {
			List<Message> messageList = new ArrayList<>(batchReceiveResult.getMessageList().size());
			for (Message msg : batchReceiveResult.getMessageList()) {
				final String data = msg.getData();
				// Set only after the rebuilt message has been added, so a message whose parsing
				// throws is added once, as the original.
				boolean flag = false;
				try {
					Map<String, Object> map = parser.parseMap(data);
					JsonObject jsonObject = new JsonObject();
					map.keySet().forEach(key -> jsonObject.addProperty(key, (String)map.get(key)));
					if (jsonObject.has("cmqbody")) {
						Message message = new Message(msg.getMessageId(),
								msg.getReceiptHandle(), jsonObject.get("cmqbody").getAsString());

						jsonObject.remove("cmqbody");

						Span span = joinSapn.extractSpan(jsonObject, action,
								remoteInterface, CMQConstant.CMQ_SUCCESS_CODE);

						if (null != span) {
							message.setSpan(span);
						}
						messageList.add(message);
						flag = true;
					}
				} catch (Exception e) {
				}
				if (!flag) {
					messageList.add(msg);
				}
			}

			return new BatchReceiveResult(batchReceiveResult.getReturnCode(),batchReceiveResult.getRequestId(),
					batchReceiveResult.getErrorMessage(), messageList);

		}
		return batchReceiveResult;
	}



	/**
	 * Tags and finishes a delete span; the code comes straight from the caller, and no
	 * resultStatus tag is added.
	 */
	private void processDeleteSpan(Span span, String action, String remoteInterface, int result) {
		span.kind(Span.Kind.CLIENT);
		joinSapn.tagSpanInfo(span, action, remoteInterface, result);
		span.finish();
	}

	private Cmq.CMQProto rebuildSendMsg(final Cmq.CMQProto cmqProto, final ByteString msg) {
		final Cmq.cmq_tcp_send_msg.Builder contentBuilder = cmqProto.getTcpSendMsg().toBuilder()
				.setQueueName(cmqProto.getTcpSendMsg().getQueueName())
				.setMsgBody(msg);
		return cmqProto.toBuilder()
				.setTcpSendMsg(contentBuilder)
				.build();
	}

	/**
	 * Wraps one message body: the span's context is injected into a fresh JSON object, the
	 * original UTF-8 body goes under "cmqbody", and the JSON text becomes the new body. A body of
	 * hello becomes the trace headers plus "cmqbody":"hello", which processReceiveSpan unwraps on
	 * the consumer side. The request is rebuilt through builders, so the caller's proto object is
	 * not modified.
	 */
	private Cmq.CMQProto rebuildSendMsg(final Cmq.CMQProto cmqProto, final Span span) {
		final JsonObject spanInject = new JsonObject();
		injector.inject(span.context(), spanInject);
		spanInject.addProperty("cmqbody", cmqProto.getTcpSendMsg().getMsgBody().toStringUtf8());

		final Cmq.cmq_tcp_send_msg.Builder contentBuilder = cmqProto.getTcpSendMsg().toBuilder()
				.setQueueName(cmqProto.getTcpSendMsg().getQueueName())
				.setMsgBody(ByteString.copyFrom(spanInject.toString().getBytes(StandardCharsets.UTF_8)));
		return cmqProto.toBuilder()
				.setTcpSendMsg(contentBuilder)
				.build();
	}

	/**
	 * Wraps every body in the batch the same way, each with the context of the one span, so all
	 * messages in a batch share one parent. clearMsgBody drops the old bodies before the wrapped
	 * list is added, keeping their count and order.
	 */
	private Cmq.CMQProto rebuildBatchSendMsg(final Cmq.CMQProto cmqProto, final Span span) {
		final List<ByteString> msgList = new ArrayList<>();
		cmqProto.getTcpBatchSendMsg().getMsgBodyList().forEach(msgBody -> {
			final JsonObject spanInject = new JsonObject();
			injector.inject(span.context(), spanInject);
			spanInject.addProperty("cmqbody", msgBody.toStringUtf8());
			msgList.add(ByteString.copyFrom(spanInject.toString().getBytes(StandardCharsets.UTF_8)));
		});

		final Cmq.cmq_tcp_batch_send_msg.Builder contentBuilder = cmqProto.getTcpBatchSendMsg().toBuilder()
				.setQueueName(cmqProto.getTcpBatchSendMsg().getQueueName())
				.clearMsgBody()
				.addAllMsgBody(msgList);
		return cmqProto.toBuilder()
				.setTcpBatchSendMsg(contentBuilder)
				.build();
	}

	/**
	 * Same wrapping as the single send, applied to a topic publish message.
	 */
	public Cmq.CMQProto rebuildPublishMsg(final Cmq.CMQProto cmqProto, final Span span) {
		final JsonObject spanInject = new JsonObject();
		injector.inject(span.context(), spanInject);
		spanInject.addProperty("cmqbody", cmqProto.getTcpPublishMsg().getMsgBody().toStringUtf8());

		final Cmq.cmq_tcp_publish_msg.Builder contentBuilder = cmqProto.getTcpPublishMsg().toBuilder()
				.setTopicName(cmqProto.getTcpPublishMsg().getTopicName())
				.setMsgBody(ByteString.copyFrom(spanInject.toString().getBytes(StandardCharsets.UTF_8)));
		return cmqProto.toBuilder()
				.setTcpPublishMsg(contentBuilder)
				.build();
	}

	/**
	 * Batch publish counterpart of rebuildBatchSendMsg: one span's context in every body, old
	 * bodies cleared, wrapped ones added in order.
	 */
	public Cmq.CMQProto rebuildBatchPublishMsg(final Cmq.CMQProto cmqProto, final Span span) {
		final List<ByteString> msgList = new ArrayList<>();
		cmqProto.getTcpBatchPublishMsg().getMsgBodyList().forEach(msgBody -> {
			final JsonObject spanInject = new JsonObject();
			injector.inject(span.context(), spanInject);
			spanInject.addProperty("cmqbody", msgBody.toStringUtf8());
			msgList.add(ByteString.copyFrom(spanInject.toString().getBytes(StandardCharsets.UTF_8)));
		});

		final Cmq.cmq_tcp_batch_publish_msg.Builder contentBuilder = cmqProto.getTcpBatchPublishMsg().toBuilder()
				.setTopicName(cmqProto.getTcpBatchPublishMsg().getTopicName())
				.clearMsgBody()
				.addAllMsgBody(msgList);
		return cmqProto.toBuilder()
				.setTcpBatchPublishMsg(contentBuilder)
				.build();
	}

	@Override
	public SendResult sendIntercept(List<String> clusters, Cmq.CMQProto request,
	                                long timeoutMillis, CommunicationMode communicationMode, SendCallback sendCallback,
	                                int startIdx, ProducerImpl producer, Chain chain) throws InterruptedException, RemoteException {

		// Like the other intercepts: a child of the current span, or a new trace when there is none.
		Span span = tracing.tracer().nextSpan().name("sendIntercept")
				.start();
		// The chain receives the request with the wrapped body; the original request is still read
		// for the queue name in the tag.
		Cmq.CMQProto newProto = rebuildSendMsg(request, span);
		SendResult sendResult = null;
		// Stays -1 when the call throws.
		int resultCode = CMQConstant.CMQ_ERROR_CODE;
		try {
			sendResult = chain.sendMessage(clusters, newProto, timeoutMillis, communicationMode, sendCallback, startIdx, producer);
			resultCode = resultCode(communicationMode, null == sendResult ? null : sendResult.getReturnCode());
		} finally {
			// The finally block finishes the span whether or not the chain throws; any exception
			// still propagates to the caller.
			processSendSpan(resultCode, span, "sendIntercept", "sendIntercept/"+request.getTcpSendMsg().getQueueName());
		}
		return sendResult;
	}

	@Override
	public BatchSendResult batchSendIntercept(List<String> clusters, Cmq.CMQProto request,
	                                          long timeoutMillis, CommunicationMode communicationMode,
	                                          BatchSendCallback batchSendCallback, int startIdx,
	                                          ProducerImpl producer, Chain chain) throws RemoteException, InterruptedException {
		// Same flow as sendIntercept, using the batch wrapper for every body.
		Span span = tracing.tracer().nextSpan().name("batchSendIntercept").start();
		Cmq.CMQProto newProto = rebuildBatchSendMsg(request, span);
		BatchSendResult batchSendResult = null;
		int resultCode = CMQConstant.CMQ_ERROR_CODE;
		try {
			batchSendResult = chain.batchSendMessage(clusters, newProto, timeoutMillis, communicationMode, batchSendCallback, startIdx, producer);
			resultCode = resultCode(communicationMode, null == batchSendResult ? null : batchSendResult.getReturnCode());
		} finally {
			processSendSpan(resultCode, span, "batchSendIntercept", "batchSendIntercept/"+request.getTcpBatchSendMsg().getQueueName());
		}
		return batchSendResult;
	}

	@Override
	public ReceiveResult receiveIntercept(List<String> clusters, Cmq.CMQProto request,
	                                      long timeoutMillis, CommunicationMode communicationMode, ReceiveCallback receiveCallback, Chain chain) throws RemoteException, InterruptedException {
		// SYNC unwraps the result before returning it. ASYNC hands the chain a
		// TraceReceiveCallback that unwraps the result when it arrives, and null is returned here
		// because the result goes to the callback.
		switch (communicationMode) {
			case SYNC:
				ReceiveResult receiveResult = chain.receiveMessage(clusters, request, timeoutMillis, communicationMode, receiveCallback);
				return processReceiveSpan("receiveIntercept", receiveResult, "receiveIntercept/"+request.getTcpPullMsg().getQueueName());
			case ASYNC:
				chain.receiveMessage(clusters, request, timeoutMillis, communicationMode,
						new TraceReceiveCallback(receiveCallback, this, request.getTcpPullMsg().getQueueName()));
				break;
			case ONEWAY:
				assert false;
		}
		return null;
	}

	@Override
	public BatchReceiveResult batchReceiveIntercept(List<String> clusters, Cmq.CMQProto request,
	                                                long timeoutMillis, CommunicationMode communicationMode,
	                                                BatchReceiveCallback batchReceiveCallback, Chain chain) throws RemoteException, InterruptedException {
		// Same split as receiveIntercept; the SYNC path unwraps each message, and ASYNC uses
		// TraceBatchReceiveCallback.
		switch (communicationMode) {
			case SYNC:
				BatchReceiveResult batchReceiveResult = chain.batchReceiveMessage(clusters, request, timeoutMillis, communicationMode, batchReceiveCallback);
				return processBatchReceiveSpan("batchReceiveIntercept", batchReceiveResult, "batchReceiveIntercept/"+request.getTcpBatchPullMsg().getQueueName());
			case ASYNC:
				chain.batchReceiveMessage(clusters, request, timeoutMillis, communicationMode,
						new TraceBatchReceiveCallback(batchReceiveCallback, this, request.getTcpBatchPullMsg().getQueueName()));
				break;
			case ONEWAY:
				assert false;
		}
		return null;
	}

	@Override
	public DeleteResult deleteIntercept(List<String> clusters, Cmq.CMQProto request,
	                                    long timeoutMillis, CommunicationMode communicationMode,
	                                    DeleteCallback deleteCallback, Chain chain) throws RemoteException, InterruptedException {
		// The span starts before the call and is tagged and finished right after it returns. The
		// delete request is passed down unchanged, with no trace context added.
		Span span = tracing.tracer().nextSpan().name("deleteIntercept").start();
		DeleteResult deleteResult = chain.deleteMessage(clusters, request, timeoutMillis, communicationMode, deleteCallback);
		int resultCode = resultCode(communicationMode, null == deleteResult ? null : deleteResult.getReturnCode());
		processDeleteSpan(span, "deleteIntercept", "deleteIntercept/"+request.getTcpDeleteMsg().getQueueName(), resultCode);
		return deleteResult;
	}

	@Override
	public BatchDeleteResult batchDeleteIntercept(List<String> clusters, Cmq.CMQProto request,
	                                              long timeoutMillis, CommunicationMode communicationMode,
	                                              BatchDeleteCallback batchDeleteCallback, Chain chain) throws RemoteException, InterruptedException {
		Span span = tracing.tracer().nextSpan().name("batchDeleteIntercept").start();
		BatchDeleteResult batchDeleteResult = chain.batchDeleteMessage(clusters, request, timeoutMillis, communicationMode, batchDeleteCallback);
		int resultCode = resultCode(communicationMode, null == batchDeleteResult ? null : batchDeleteResult.getReturnCode());
		processDeleteSpan(span, "batchDeleteIntercept", "batchDeleteIntercept/"+request.getTcpBatchDeleteMsg().getQueueName(), resultCode);
		return batchDeleteResult;
	}

	@Override
	public PublishResult publishIntercept(List<String> clusters, Cmq.CMQProto request,
	                                      long timeoutMillis, CommunicationMode communicationMode,
	                                      PublishCallback publishCallback, int startIdx, ProducerImpl producer,
	                                      Chain chain) throws RemoteException, InterruptedException {
		// Same flow as sendIntercept, but the tag uses the topic name instead of a queue name.
		Span span = tracing.tracer().nextSpan().name("publishIntercept").start();
		Cmq.CMQProto newProto = rebuildPublishMsg(request, span);
		PublishResult publishResult = null;
		int resultCode = CMQConstant.CMQ_ERROR_CODE;
		try {
			publishResult = chain.publishMessage(clusters, newProto, timeoutMillis, communicationMode, publishCallback, startIdx, producer);
			resultCode = resultCode(communicationMode, null == publishResult ? null : publishResult.getReturnCode());
		} finally {
			processSendSpan(resultCode, span, "publishIntercept", "publishIntercept/"+request.getTcpPublishMsg().getTopicName());
		}
		return publishResult;
	}

	@Override
	public BatchPublishResult batchPublishIntercept(List<String> clusters, Cmq.CMQProto request,
	                                                long timeoutMillis, CommunicationMode communicationMode,
	                                                BatchPublishCallback batchPublishCallback, int startIdx,
	                                                ProducerImpl producer, Chain chain) throws RemoteException, InterruptedException {
		// Same flow as publishIntercept, with every body in the batch wrapped by the one span's
		// context.
		Span span = tracing.tracer().nextSpan().name("batchPublishIntercept").start();
		Cmq.CMQProto newProto = rebuildBatchPublishMsg(request, span);
		BatchPublishResult publishResult = null;
		int resultCode = CMQConstant.CMQ_ERROR_CODE;
		try {
			publishResult = chain.batchPublishMessage(clusters, newProto, timeoutMillis, communicationMode, batchPublishCallback, startIdx, producer);
			resultCode = resultCode(communicationMode, null == publishResult ? null : publishResult.getReturnCode());
		} finally {
			processSendSpan(resultCode, span, "batchPublishIntercept", "batchPublishIntercept/"+request.getTcpBatchPublishMsg().getTopicName());
		}
		return publishResult;
	}

	/**
	 * The code a call's span records: for a SYNC call its return code, or -1 when it returned
	 * nothing. Other modes record 0 because their outcome arrives later, through the callback.
	 */
	private static int resultCode(CommunicationMode communicationMode, Integer returnCode) {
		switch (communicationMode) {
			case SYNC:
				return null == returnCode ? CMQConstant.CMQ_ERROR_CODE : returnCode;
			default:
				return CMQConstant.CMQ_SUCCESS_CODE;
		}
	}

	/**
	 * The scope returned by withSpanInScope is kept and not closed here. The span therefore stays
	 * current on this thread until the next receive closes the scope and finishes it.
	 */
	private void setCMQIntoSpan(final Span span) {
		// put the extracted span into scope
		Tracer tracer = tracing.tracer();
		receiveScope.set(tracer.withSpanInScope(span));
		receiveSpan.set(span);
	}

	private String getExceptionMessage(Throwable throwable) {
		return throwable.getMessage() != null ? throwable.getMessage()
				: throwable.toString();
	}
}
