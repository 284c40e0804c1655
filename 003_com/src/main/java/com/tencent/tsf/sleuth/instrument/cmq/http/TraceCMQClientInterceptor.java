package com.tencent.tsf.sleuth.instrument.cmq.http;

import brave.Span;
import brave.Tracer;
import brave.Tracing;
import brave.propagation.Propagation;
import brave.propagation.TraceContext;

import com.google.gson.JsonObject;
import com.qcloud.cmq.CMQClientInterceptor;
import com.qcloud.cmq.Message;
import com.qcloud.cmq.entity.CmqConfig;
import com.tencent.tsf.sleuth.instrument.cmq.CMQConstant;
import com.tencent.tsf.sleuth.instrument.cmq.JoinSapn;

import java.util.List;
import java.util.Map;

import org.springframework.boot.json.JacksonJsonParser;

/**
 * Traces the CMQ HTTP client the way TraceCMQTcpInterceptor traces the TCP one: a sent body becomes
 * {&lt;trace headers&gt;, "cmqbody": &lt;body&gt;} under a CLIENT span; a received one is unwrapped back,
 * gets a SERVER span joined to the sender's, and carries that span's ids (traceId, spanId, parentId)
 * so that JoinSapn.joinBatchReceiveSpan can put it in scope.
 */
public class TraceCMQClientInterceptor implements CMQClientInterceptor {

	private static final Propagation.Setter<JsonObject, String> SETTER = (carrier, key, value) -> carrier.addProperty(key, value);

	private final Tracing tracing;
	private final CmqConfig cmqConfig;
	private final JoinSapn joinSapn;
	private final TraceContext.Injector<JsonObject> injector;
	private final JacksonJsonParser parser = new JacksonJsonParser();

	public TraceCMQClientInterceptor(Tracing tracing, CmqConfig cmqConfig, JoinSapn joinSapn) {
		this.tracing = tracing;
		this.cmqConfig = cmqConfig;
		this.joinSapn = joinSapn;
		this.injector = tracing.propagation().injector(SETTER);
	}

	@Override
	public String sendMessage(String queueName, String msgBody, Chain chain) {
		Span span = tracing.tracer().nextSpan().name("sendMessage").kind(Span.Kind.CLIENT).start();
		JsonObject body = new JsonObject();
		injector.inject(span.context(), body);
		body.addProperty(CMQConstant.CMQ_BODY_KEY, msgBody);
		int resultCode = CMQConstant.CMQ_SUCCESS_CODE;
		try (Tracer.SpanInScope ws = tracing.tracer().withSpanInScope(span)) {
			return chain.sendMessage(queueName, body.toString());
		} catch (RuntimeException e) {
			resultCode = CMQConstant.CMQ_ERROR_CODE;
			span.error(e);
			throw e;
		} finally {
			joinSapn.tagSpanInfo(span, "sendMessage", "sendMessage/" + queueName, resultCode);
			span.finish();
		}
	}

	/**
	 * A message whose body is not such a JSON object is handed back as received.
	 */
	@Override
	public List<Message> batchReceiveMessage(String queueName, int numOfMsg, Chain chain) {
		List<Message> messages = chain.batchReceiveMessage(queueName, numOfMsg);
		for (Message message : messages) {
			try {
				Map<String, Object> map = parser.parseMap(message.msgBody);
				if (!map.containsKey(CMQConstant.CMQ_BODY_KEY)) {
					continue;
				}
				JsonObject carrier = new JsonObject();
				map.forEach((key, value) -> carrier.addProperty(key, (String) value));
				message.msgBody = carrier.remove(CMQConstant.CMQ_BODY_KEY).getAsString();
				Span span = joinSapn.extractSpan(carrier, "batchReceiveMessage", "batchReceiveMessage/" + queueName,
						CMQConstant.CMQ_SUCCESS_CODE);
				if (span != null) {
					message.traceId = span.context().traceId();
					message.spanId = span.context().spanId();
					message.parentId = span.context().parentIdAsLong();
				}
			} catch (Exception e) {
				// not a body this interceptor wrapped
			}
		}
		return messages;
	}
}
