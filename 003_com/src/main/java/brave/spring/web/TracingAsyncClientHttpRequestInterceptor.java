/*
 * Traces asynchronous Spring HTTP client calls and records TSF invocation statistics for each
 * call. Before sending, it fills the context from TsfTracingContextHolder.get() with protocol,
 * path, host, method, start time and downstream tags, then starts a client span that also injects
 * trace headers into the request. The response is handled later by TraceListenableFutureCallback,
 * which records the result status, exception and finish time, builds an InvocationStat and closes
 * the span. If executeAsync throws before a future exists, the catch block in intercept does the
 * same work, because the callback will never run.
 */
package brave.spring.web;

import brave.Span;
import brave.Tracer;
import brave.Tracing;
import brave.http.HttpClientHandler;
import brave.http.HttpTracing;
import brave.propagation.TraceContext;

import com.tencent.tsf.consts.TsfInterceptorOrderConst;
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
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.AsyncClientHttpRequestExecution;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;
import org.springframework.util.StringUtils;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/**
 * Traces asynchronous client http requests and records the TSF tracing context and invocation stats.
 */
@Deprecated
public final class TracingAsyncClientHttpRequestInterceptor implements AsyncClientHttpRequestInterceptor, Ordered {

  /**
   * Used only to keep the span current while executeAsync is called.
   */
  final Tracer tracer;
  /**
   * Built with the synchronous interceptor's HttpAdapter, so both interceptors read requests and
   * responses in the same way.
   */
  final HttpClientHandler<HttpRequest, ClientHttpResponse> handler;
  /**
   * Writes the span's trace identifiers into outgoing request headers through
   * TracingClientHttpRequestInterceptor.SETTER.
   */
  final TraceContext.Injector<HttpHeaders> injector;

  /**
   * @return 50
   */
  @Override
  public int getOrder() {
	  // The value from TsfInterceptorOrderConst sets where this interceptor runs relative to other
	  // ordered interceptors.
	  return TsfInterceptorOrderConst.ORDER_ASYNC_REST_TRACING;
  }

  public static AsyncClientHttpRequestInterceptor create(Tracing tracing) {
    // Wraps plain Tracing in a default HttpTracing before building the interceptor.
    return create(HttpTracing.create(tracing));
  }

  public static AsyncClientHttpRequestInterceptor create(HttpTracing httpTracing) {
    return new TracingAsyncClientHttpRequestInterceptor(httpTracing);
  }

  @Autowired
  TracingAsyncClientHttpRequestInterceptor(HttpTracing httpTracing) {
    // The tracer, handler and injector all come from the same Tracing instance, so spans and
    // propagated headers stay consistent.
    tracer = httpTracing.tracing().tracer();
    handler =
        HttpClientHandler.create(httpTracing, new TracingClientHttpRequestInterceptor.HttpAdapter());
    injector = httpTracing.tracing().propagation().injector(TracingClientHttpRequestInterceptor.SETTER);
  }

  /**
   * Optional bean; when it is absent, both collectInvocationStat methods return without recording
   * anything.
   */
  @Autowired(required = false)
  InvocationStatCollection invocationStatCollection;

  @Override public ListenableFuture<ClientHttpResponse> intercept(
      HttpRequest request, byte[] body, AsyncClientHttpRequestExecution execution)
      throws IOException {

	  // Runs before the span starts and the request is sent, so the recorded start time precedes
	  // the call and the duration covers it.
	  resolveRequestTracingInfo(request);

    // Starts the client span and injects its context into the request headers before they are
    // sent.
    Span span = handler.handleSend(injector, request.getHeaders(), request);
    // The scope closes when intercept returns, not when the response arrives; the span itself is
    // finished later by the callback.
    try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {

      ListenableFuture<ClientHttpResponse> result = execution.executeAsync(request, body);
      // The callback is static, so it is handed the span, handler and stat collection explicitly.
      result.addCallback(new TraceListenableFutureCallback(span, handler, invocationStatCollection));
      return result;
    } catch (IOException | RuntimeException | Error e) {
      resolveExceptionTracingInfo(e);
      collectInvocationStat();

      handler.handleReceive(null, e, span);
      throw e;
    }
  }

  private void resolveRequestTracingInfo(HttpRequest request) {
    // StringUtils.isEmpty on a URI object is true only when the URI is null, since a URI never
    // equals the empty string.
    if (null == request || StringUtils.isEmpty(request.getURI())) {
      return;
    }
    TsfTracingContext context = TsfTracingContextHolder.get();
    context.setClientProtocol("http");
    final URI originalUri = request.getURI();
    if (!StringUtils.isEmpty(originalUri.getPath())) {
      context.setServerInterface(originalUri.getPath());
    }
    if (!StringUtils.isEmpty(originalUri.getHost())) {
      context.setServerServiceName(originalUri.getHost());
    }
    context.setHttpMethod(request.getMethodValue());
    // Stored in microseconds: a nanoTime of 5,000,000,000 becomes 5,000,000, the same unit as the
    // finish time.
    context.setClientStartTime(System.nanoTime() / 1000);
    // 设置请求的下游服务信息
    setClientTags();
  }

  /**
   * 为client设置下游服务信息
   */
  private void setClientTags() {
    TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
    // Downstream identifiers come from the TSF core context; addTag drops any that are null or
    // empty.
    addTag("remote.namespace-id", tsfCoreContext.getDownstreamNamespaceId());
    addTag("remote.application-id", tsfCoreContext.getDownstreamApplicationId());
    addTag("remote.group-id", tsfCoreContext.getDownstreamGroupId());
    addUnitTags();
  }

  private void addUnitTags() {
    //获取自服务的tsfId和unit信息
    String selfTsfId = (String) TsfUnitCoreUtil.getUnitContextMap().get(TsfUnitCoreUtil.SELF_TSF_ID);
    // Values from the unit context map are cast to String, so a non-String value there would throw
    // ClassCastException.
    addTag("tsf-id",selfTsfId);
    //设置下游服务的tsfId和unit信息
    String destTsfId = TsfCoreContextHolder.get().getDestTsfId();
    addTag("remote.tsf-id",destTsfId);
    String tsfUnitId = (String) TsfUnitCoreUtil.getUnitContextMap().get(TsfUnitCoreUtil.SELF_UNIT_ID);
    addTag("tsf-unit-id",tsfUnitId);
    String destTsfUnitId = TsfCoreContextHolder.get().getDestTsfUnitId();
    addTag("remote.tsf-unit-id",destTsfUnitId);
    String unitType = TsfCoreContextHolder.get().getDestTsfUnitType();
    addTag("tsf-unit-type",unitType);
  }

  /**
   * Skipping null and empty values leaves a missing key rather than an empty tag.
   */
  private void addTag(String key, String value) {
    TsfTracingContext context = TsfTracingContextHolder.get();
    if (!StringUtils.isEmpty(value)) {
      context.setClientTag(key, value);
    }
  }

  //设置异常上下文
  private void resolveExceptionTracingInfo(Throwable error) {
	  TsfTracingContext context = TsfTracingContextHolder.get();
	  if (null != error) {
		  context.setClientException(error.getMessage());
		  // An IllegalStateException whose message contains "No instances available" maps to
		  // "unavailable_error"; any other error, including one with a null message, maps to
		  // "error".
		  if ((error instanceof IllegalStateException) && error.getMessage() != null && error.getMessage().contains("No instances available")) {
			  context.setClientResultStatus("unavailable_error");
		  } else {
			  context.setClientResultStatus("error");
		  }
	  }
	  // The finish time is set even when error is null, so duration can still be computed.
	  context.setClientFinishTime(System.nanoTime() / 1000);
  }

  //客户端埋点
  private void collectInvocationStat() {
    if (null != this.invocationStatCollection) {
      TsfTracingContext context = TsfTracingContextHolder.get();
      // Builds the same statistic as the callback's collectInvocationStat, reading everything from
      // the shared tracing context.
      String name = context.getTsfSpanName(zipkin2.Span.Kind.CLIENT);
      InvocationStat stat = new InvocationStat(RandomUtils.createRandomId(), name);
      stat.setKind(InvocationStat.Kind.CLIENT);
      stat.setHttpMethod(context.getHttpMethod());
      HashMap<String, Object> tags = context.getTracingTags(zipkin2.Span.Kind.CLIENT);
      Iterator<Map.Entry<String, Object>> entryIterator = tags.entrySet().iterator();
      while (entryIterator.hasNext()) {
        Map.Entry<String, Object> entry = entryIterator.next();
        // The localComponent tag becomes the category after upper-casing, e.g. "http" becomes
        // Category.HTTP; a value with no matching constant makes valueOf throw
        // IllegalArgumentException.
        if (entry.getKey().equals("localComponent")) {
          stat.setCategory(InvocationStat.Category.valueOf(entry.getValue().toString().toUpperCase()));
        } else {
          stat.setTag(entry.getKey(), entry.getValue());
        }
      }
      InvocationEndpoint localEndpoint = new InvocationEndpoint();
      localEndpoint.setServiceName(context.getLocalServiceName(zipkin2.Span.Kind.CLIENT));
      localEndpoint.setInterfaceName(context.getLocalInterface(zipkin2.Span.Kind.CLIENT));
      localEndpoint.setIpv4(context.getLocalIpv4(zipkin2.Span.Kind.CLIENT));
      localEndpoint.setPort(String.valueOf(context.getLocalPort(zipkin2.Span.Kind.CLIENT)));
      localEndpoint.setMethod(context.getHttpMethod());
      stat.setLocal(localEndpoint);

      InvocationEndpoint remoteEndpoint = new InvocationEndpoint();
      remoteEndpoint.setServiceName(context.getRemoteServiceName(zipkin2.Span.Kind.CLIENT));
      remoteEndpoint.setInterfaceName(context.getRemoteInterface(zipkin2.Span.Kind.CLIENT));
      remoteEndpoint.setIpv4(context.getRemoteIpv4(zipkin2.Span.Kind.CLIENT));
      remoteEndpoint.setPort(String.valueOf(context.getRemotePort(zipkin2.Span.Kind.CLIENT)));
      stat.setRemote(remoteEndpoint);
      stat.setStatusCode(context.getResultStatus(zipkin2.Span.Kind.CLIENT));
      // Both times are in microseconds, so a start of 1,000 and a finish of 1,250 gives a duration
      // of 250.
      stat.setDuration(context.getClientFinishTime() - context.getClientStartTime());
      this.invocationStatCollection.putInvocationStat(stat);
    }
  }



  /**
   * Completes the span and the statistics once the asynchronous response or failure is delivered.
   */
  static final class TraceListenableFutureCallback
      implements ListenableFutureCallback<ClientHttpResponse> {

	private Log log = LogFactory.getLog(TraceListenableFutureCallback.class);

	final InvocationStatCollection statCollection;

    final Span span;
    final HttpClientHandler<HttpRequest, ClientHttpResponse> handler;

	TraceListenableFutureCallback(Span span, HttpClientHandler<HttpRequest, ClientHttpResponse> handler, InvocationStatCollection statCollection) {
      this.span = span;
      this.handler = handler;
	  this.statCollection = statCollection;
    }

    /**
     * Order matters: the status, exception and finish time must be in the context before the
     * statistic reads them, and the span is finished last.
     */
    @Override public void onFailure(Throwable ex) {
      resolveResponseTracingInfo(null, ex);
      collectInvocationStat();

      handler.handleReceive(null, ex, span);
    }

    /**
     * On success the HTTP status code is recorded, so a 404 response still arrives here rather
     * than in onFailure.
     */
    @Override public void onSuccess(ClientHttpResponse result) {
      resolveResponseTracingInfo(result, null);
      collectInvocationStat();

      handler.handleReceive(result, null, span);
    }

	/**
	 * Maps the outcome to a status string: a server or client error exception gives its code (e.g.
	 * 503 gives "503"), ConnectException or a "connect timed out" SocketTimeoutException gives
	 * "connect_error", a "Read timed out" one gives "timeout_error", and anything else gives
	 * "error".
	 */
	private void resolveResponseTracingInfo(ClientHttpResponse response, Throwable error) {
      TsfTracingContext context = TsfTracingContextHolder.get();
      if (null == response) {
        if (error instanceof HttpServerErrorException) {
          context.setClientResultStatus(String.valueOf(((HttpServerErrorException)error).getStatusCode().value()));
        } else if (error instanceof HttpClientErrorException) {
          context.setClientResultStatus(String.valueOf(((HttpClientErrorException)error).getStatusCode().value()));
        } else if (error instanceof ConnectException){
          context.setClientResultStatus("connect_error");
        } else if ((error instanceof SocketTimeoutException) && error.getMessage() != null && error.getMessage().contains("connect timed out")) {
          context.setClientResultStatus("connect_error");
        } else if ((error instanceof SocketTimeoutException) && error.getMessage() != null && error.getMessage().contains("Read timed out")){
          context.setClientResultStatus("timeout_error");
        } else {
          context.setClientResultStatus("error");
        }
      } else {
        // Reading the status code can throw; any exception there is recorded as "error" and logged
        // only at trace level.
        try {
          context.setClientResultStatus(String.valueOf(response.getStatusCode().value()));
        } catch (Exception e) {
          context.setClientResultStatus("error");
          if (log.isTraceEnabled()) {
            log.trace(e.getMessage(), e);
          }
        }
      }
      // Setting null when there is no message stops an exception text from an earlier call staying
      // in the context.
      if (null != error && !StringUtils.isEmpty(error.getMessage())) {
        context.setClientException(error.getMessage());
      } else {
        context.setClientException(null);
      }
      context.setClientFinishTime(System.nanoTime() / 1000);
    }

    /**
     * Same construction as the outer collectInvocationStat, but it uses the collection captured
     * when the callback was created.
     */
    private void collectInvocationStat() {
      if (null != this.statCollection) {
        TsfTracingContext context = TsfTracingContextHolder.get();
        String name = context.getTsfSpanName(zipkin2.Span.Kind.CLIENT);
        InvocationStat stat = new InvocationStat(RandomUtils.createRandomId(), name);
        stat.setKind(InvocationStat.Kind.CLIENT);
        stat.setHttpMethod(context.getHttpMethod());
        HashMap<String, Object> tags = context.getTracingTags(zipkin2.Span.Kind.CLIENT);
        Iterator<Map.Entry<String, Object>> entryIterator = tags.entrySet().iterator();
        while (entryIterator.hasNext()) {
          Map.Entry<String, Object> entry = entryIterator.next();
          if (entry.getKey().equals("localComponent")) {
            stat.setCategory(InvocationStat.Category.valueOf(entry.getValue().toString().toUpperCase()));
          } else {
            stat.setTag(entry.getKey(), entry.getValue());
          }
        }
        InvocationEndpoint localEndpoint = new InvocationEndpoint();
        localEndpoint.setServiceName(context.getLocalServiceName(zipkin2.Span.Kind.CLIENT));
        localEndpoint.setInterfaceName(context.getLocalInterface(zipkin2.Span.Kind.CLIENT));
        localEndpoint.setIpv4(context.getLocalIpv4(zipkin2.Span.Kind.CLIENT));
        localEndpoint.setPort(String.valueOf(context.getLocalPort(zipkin2.Span.Kind.CLIENT)));
        localEndpoint.setMethod(context.getHttpMethod());
        stat.setLocal(localEndpoint);

        InvocationEndpoint remoteEndpoint = new InvocationEndpoint();
        remoteEndpoint.setServiceName(context.getRemoteServiceName(zipkin2.Span.Kind.CLIENT));
        remoteEndpoint.setInterfaceName(context.getRemoteInterface(zipkin2.Span.Kind.CLIENT));
        remoteEndpoint.setIpv4(context.getRemoteIpv4(zipkin2.Span.Kind.CLIENT));
        remoteEndpoint.setPort(String.valueOf(context.getRemotePort(zipkin2.Span.Kind.CLIENT)));
        stat.setRemote(remoteEndpoint);
        stat.setStatusCode(context.getResultStatus(zipkin2.Span.Kind.CLIENT));
        stat.setDuration(context.getClientFinishTime() - context.getClientStartTime());
        this.statCollection.putInvocationStat(stat);
      }
    }
  }
}
