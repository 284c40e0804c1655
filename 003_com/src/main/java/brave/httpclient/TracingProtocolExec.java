/*
 * Wraps the next Apache HttpClient exec-chain element so that an outgoing request gets a Brave
 * client span and a client InvocationStat when the TsfTracingContext asks for it. execute creates
 * the span and stores it in the HttpClientContext attributes. It then records the send details
 * into the context and delegates. After the delegate returns or throws, it records the result
 * status, error message and finish time, builds the statistic from the context, and lets the Brave
 * handler finish the span. The helper methods share data only through the context returned by
 * TsfTracingContextHolder.get(), so their order matters.
 */
package brave.httpclient;

import brave.Span;
import brave.Tracer;
import brave.http.HttpClientHandler;
import brave.http.HttpTracing;

import com.tencent.tsf.monitor.invocation.InvocationEndpoint;
import com.tencent.tsf.monitor.invocation.InvocationStat;
import com.tencent.tsf.monitor.invocation.InvocationStatCollection;
import com.tencent.tsf.monitor.util.RandomUtils;
import com.tencent.tsf.sleuth.context.TsfTracingContext;
import com.tencent.tsf.sleuth.context.TsfTracingContextHolder;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpExecutionAware;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.execchain.ClientExecChain;
import org.springframework.util.StringUtils;

/**
 * Adds tracing and invocation statistics around the Apache HttpClient protocol exec chain.
 */
final class TracingProtocolExec implements ClientExecChain {
	private static final Log log = LogFactory.getLog(TracingProtocolExec.class);

  final Tracer tracer;
  final HttpClientHandler<HttpRequestWrapper, HttpResponse> handler;
  /**
   * Next element of the exec chain; every request is forwarded to it, traced or not.
   */
  final ClientExecChain protocolExec;
  /**
   * May be null, in which case collectInvocationStat records nothing.
   */
  final InvocationStatCollection invocationStatCollection;

  TracingProtocolExec(HttpTracing httpTracing, InvocationStatCollection invocationStatCollection, ClientExecChain protocolExec) {
    this.tracer = httpTracing.tracing().tracer();
    this.handler = HttpClientHandler.create(httpTracing, new HttpAdapter());
    this.protocolExec = protocolExec;
    this.invocationStatCollection = invocationStatCollection;
  }

  @Override public CloseableHttpResponse execute(HttpRoute httpRoute, HttpRequestWrapper req, HttpClientContext context, HttpExecutionAware execAware) throws IOException, HttpException {
	  TsfTracingContext rpcContext = TsfTracingContextHolder.get();
	  // When the context does not ask for protocol-exec tracing, the request is forwarded with no
	  // span, no context updates and no statistic.
	  if (!rpcContext.isNeedTracingProtocolExec()) {
	      return protocolExec.execute(httpRoute, req, context, execAware);
	  }
	  
    // The handler chooses the span for this request, using whatever span is current on the
    // caller's side as its context.
    Span span = handler.nextSpan(req);
    // TracingMainExec takes the span from here to start it and inject it into the request.
    context.setAttribute(Span.class.getName(), span);

    CloseableHttpResponse resp = null;
    Throwable error = null;
    try {
      // Keeping the span in scope during the delegate call makes it the current span for code
      // further down the chain.
      try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {
    	resolveSendTracingInfo(req);
        // Assigning resp before returning lets the finally block see the response; if the delegate
        // throws, resp stays null and error holds the cause.
        return resp = protocolExec.execute(httpRoute, req, context, execAware);
      }
    } catch (IOException | HttpException | RuntimeException | Error e) {
      error = e;
      throw e;
    } finally {
    	// This order is required: collectInvocationStat reads the status and finish time written
    	// just before it, and the span is finished last.
    	resolveReceiveTracingInfo(resp, error);
    	collectInvocationStat();
    	handler.handleReceive(resp, error, span);
    }
  }
  
	private void resolveSendTracingInfo(HttpRequestWrapper req) {
		TsfTracingContext rpcContext = TsfTracingContextHolder.get();
		rpcContext.setClientProtocol("http");

		if (null != req && !StringUtils.isEmpty(req.getURI())) {
			try {
				URI originUri = req.getURI();
				URI loadBalancedUri = originUri;
				// URI.getPort() returns -1 when the URI has no explicit port, so -1 can be stored
				// here.
				rpcContext.setServerIpv4(loadBalancedUri.getHost());
				rpcContext.setServerPort(loadBalancedUri.getPort());
				rpcContext.setHttpMethod(req.getMethod());
			} catch (Exception ex) {
				if (log.isTraceEnabled()) {
					log.trace(ex.getMessage(), ex);
				}
			}
		}
		// System.nanoTime() is in nanoseconds, so dividing by 1000 gives microseconds; for
		// example, 5,000,000 ns is stored as 5000.
		rpcContext.setClientStartTime(System.nanoTime() / 1000L);
	}
	
	private void resolveReceiveTracingInfo(CloseableHttpResponse resp, Throwable error) {
		TsfTracingContext rpcContext = TsfTracingContextHolder.get();
		// With no response, the status comes from the error type: a ConnectException or a
		// SocketTimeoutException whose message contains "connect timed out" gives connect_error,
		// one containing "Read timed out" gives timeout_error, and anything else gives error.
		if(null == resp) {
			if(error instanceof ConnectException) {
				rpcContext.setClientResultStatus("connect_error");
			}else if(error instanceof SocketTimeoutException && null != error.getMessage() && error.getMessage().contains("connect timed out")) {
				rpcContext.setClientResultStatus("connect_error");
			}else if(error instanceof SocketTimeoutException && null != error.getMessage() && error.getMessage().contains("Read timed out")) {
				rpcContext.setClientResultStatus("timeout_error");
			}else {
				rpcContext.setClientResultStatus("error");
			}
		} else {
			HttpAdapter adapter = new HttpAdapter();
			// With a response, the status is its HTTP code as text, for example "503", even when
			// error is also set.
			rpcContext.setClientResultStatus(String.valueOf(adapter.statusCodeAsInt(resp)));
		}
		
		if(null != error && !StringUtils.isEmpty(error.getMessage())) {
			rpcContext.setClientException(error.getMessage());
		}else {
			// Clearing the field keeps a message recorded on an earlier call from being reported
			// again.
			rpcContext.setClientException(null);
		}
		rpcContext.setClientFinishTime(System.nanoTime() / 1000L);
	}

	private void collectInvocationStat() {
		if(null != invocationStatCollection) {
			TsfTracingContext rpcContext = TsfTracingContextHolder.get();
			String spanName = rpcContext.getTsfSpanName(zipkin2.Span.Kind.CLIENT);
			InvocationStat stat = new InvocationStat(RandomUtils.createRandomId(), spanName);
			stat.setKind(InvocationStat.Kind.CLIENT);
			HashMap<String, Object> tags = rpcContext.getTracingTags(zipkin2.Span.Kind.CLIENT);
			for(Map.Entry<String, Object> entry : tags.entrySet()) {
				if(entry.getKey().equals("localComponent")) {
					// The localComponent tag sets the category instead of becoming a tag; its
					// value, upper-cased, must name a Category constant, for example "http"
					// becomes HTTP.
					stat.setCategory(InvocationStat.Category.valueOf(entry.getValue().toString().toUpperCase()));
					continue;
				}
				stat.setTag(entry.getKey(), entry.getValue());
			}
			
			InvocationEndpoint local = new InvocationEndpoint();
			local.setServiceName(rpcContext.getLocalServiceName(zipkin2.Span.Kind.CLIENT));
			local.setInterfaceName(rpcContext.getLocalInterface(zipkin2.Span.Kind.CLIENT));
			local.setIpv4(rpcContext.getLocalIpv4(zipkin2.Span.Kind.CLIENT));
			local.setPort(String.valueOf(rpcContext.getLocalPort(zipkin2.Span.Kind.CLIENT)));
			local.setMethod(rpcContext.getHttpMethod());
			stat.setLocal(local);
			
			InvocationEndpoint remote = new InvocationEndpoint();
			remote.setServiceName(rpcContext.getRemoteServiceName(zipkin2.Span.Kind.CLIENT));
			remote.setInterfaceName(rpcContext.getRemoteInterface(zipkin2.Span.Kind.CLIENT));
			remote.setIpv4(rpcContext.getRemoteIpv4(zipkin2.Span.Kind.CLIENT));
			remote.setPort(String.valueOf(rpcContext.getRemotePort(zipkin2.Span.Kind.CLIENT)));
			stat.setRemote(remote);
			
			stat.setStatusCode(rpcContext.getResultStatus(zipkin2.Span.Kind.CLIENT));
			// Both times are in microseconds, so a start of 1000 and a finish of 4500 give a
			// duration of 3500.
			stat.setDuration(rpcContext.getClientFinishTime() - rpcContext.getClientStartTime());
			invocationStatCollection.putInvocationStat(stat);
		}
	}
}
