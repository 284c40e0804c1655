/*
 * Wraps each outgoing Spring HTTP client call in a Brave client span and records the call's
 * details in the thread's TsfTracingContext. In intercept, request data (path, host, port, method,
 * start time, client tags) goes into the context first. Then handleSend starts the span and writes
 * trace headers into the request, and the request runs with that span in scope. The finally block
 * records the status, exception and finish time. If a collection is present it turns the context
 * into an InvocationStat, and only then is the span finished. The nested adapter lets the Brave
 * handler read method, URL, headers and status from Spring types.
 */
package brave.spring.web;

import brave.Span;
import brave.Tracer;
import brave.Tracing;
import brave.http.HttpClientAdapter;
import brave.http.HttpClientHandler;
import brave.http.HttpTracing;
import brave.propagation.Propagation;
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
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;
import org.springframework.util.StringUtils;

/**
 * {@link ClientHttpRequestInterceptor} that traces invocations.
 *
 * <h3>Usage</h3>
 *
 * Register it and build your template:
 *
 * <pre>{@code
 * &#064;Bean
 * &#064;LoadBalanced
 * RestTemplate rest(RestTemplateBuilder builder, Tracing tracing) {
 *   return builder.interceptors(TracingClientHttpRequestInterceptor.create(tracing)).build();
 * }
 * }</pre>
 */
public final class TracingClientHttpRequestInterceptor implements ClientHttpRequestInterceptor, Ordered {

	/**
	 * Used only to trace-log failures when reading a response status.
	 */
	private Log log = LogFactory.getLog(TracingClientHttpRequestInterceptor.class);

  /**
   * Writes propagation headers with set, which replaces any existing value for the key, so
   * injecting twice leaves one header rather than two.
   */
  static final Propagation.Setter<HttpHeaders, String> SETTER = new Propagation.Setter<HttpHeaders, String>() {
    @Override
    public void put(HttpHeaders carrier, String key, String value) {
      carrier.set(key, value);
    }

    @Override
    public String toString() {
      return "HttpHeaders::set";
    }
  };

  /**
   * The tracer, handler and injector are built once in the constructor from the same HttpTracing
   * and shared by every call.
   */
  final Tracer tracer;
  final HttpClientHandler<HttpRequest, ClientHttpResponse> handler;
  final TraceContext.Injector<HttpHeaders> injector;

    /**
     * Optional; when no collection bean exists, collectInvocationStat does nothing and only the
     * span and context are recorded.
     */
    @Autowired(required = false)
    InvocationStatCollection invocationStatCollection;

    @Override
    public int getOrder() {
        return TsfInterceptorOrderConst.ORDER_REST_TRACING;
    }

    /**
     * Creates an interceptor with default HTTP tracing settings for the given {@link Tracing}.
     */
    public static ClientHttpRequestInterceptor create(Tracing tracing) {
        return create(HttpTracing.create(tracing));
    }

    public static ClientHttpRequestInterceptor create(HttpTracing httpTracing) {
        return new TracingClientHttpRequestInterceptor(httpTracing);
    }

    /**
     * Spring can build the interceptor from the HttpTracing bean; the static create methods reach
     * the same constructor.
     */
    @Autowired
    TracingClientHttpRequestInterceptor(HttpTracing httpTracing) { // internal
        tracer = httpTracing.tracing().tracer();
        handler = HttpClientHandler.create(httpTracing, new HttpAdapter());
        injector = httpTracing.tracing().propagation().injector(SETTER);
    }

  @Override
  public ClientHttpResponse intercept(
      HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
      // Runs before the span starts so the context's start time and server fields exist before the
      // request leaves.
      resolveRequestTracingInfo(request);
      // Starts the client span and injects its trace context into the request's own headers
      // through SETTER; those headers carry the trace downstream.
      Span span = handler.handleSend(injector, request.getHeaders(), request);

      ClientHttpResponse response = null;
      Throwable error = null;
      // Keeping the span in scope makes it the current span for everything in the execution chain.
      try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {
        // Assigning inside the return lets the finally block see the response; on failure response
        // stays null and error holds the thrown value.
        return response = execution.execute(request, body);
      } catch (IOException | RuntimeException | Error e) {
        error = e;
        throw e;
      } finally {
          // The order matters: the context is finished before collectInvocationStat reads it, and
          // the span is closed last with either the response or the error.
          resolveResponseTracingInfo(response, error);
          collectInvocationStat();
          handler.handleReceive(response, error, span);
      }
  }

  static final class HttpAdapter
      extends HttpClientAdapter<HttpRequest, ClientHttpResponse> {

    @Override
    public String method(HttpRequest request) {
      return request.getMethod().name();
    }

    @Override
    public String url(HttpRequest request) {
      return request.getURI().toString();
    }

    @Override
    public String requestHeader(HttpRequest request, String name) {
      Object result = request.getHeaders().getFirst(name);
      // A missing header becomes an empty string, not null.
      return result != null ? result.toString() : "";
    }

    @Override
    public Integer statusCode(ClientHttpResponse response) {
      // A failed status read returns null instead of throwing out of the adapter.
      try {
        return response.getRawStatusCode();
      } catch (IOException e) {
        return null;
      }
    }
  }

    private void resolveRequestTracingInfo(HttpRequest request) {
        // StringUtils.isEmpty on a URI is true only for null, so this returns without touching the
        // context when the request or its URI is missing.
        if (null == request || StringUtils.isEmpty(request.getURI())) {
            return;
        }
        TsfTracingContext tracingContext = TsfTracingContextHolder.get();

        tracingContext.setClientProtocol("http");

        URI originalUri = request.getURI();
        if (!StringUtils.isEmpty(originalUri.getPath())) {
            tracingContext.setServerInterface(originalUri.getPath());
        }
        if (!StringUtils.isEmpty(originalUri.getHost())) {
            if (StringUtils.isEmpty(tracingContext.getServerServiceName())) {
                tracingContext.setServerServiceName(originalUri.getHost());
            }

            // The host string is stored as the IPv4 field even when it is a name rather than an
            // address.
            tracingContext.setServerIpv4(originalUri.getHost());
        }

        if (originalUri.getPort() > 0) {
            tracingContext.setServerPort(originalUri.getPort());
        }

        tracingContext.setHttpMethod(request.getMethodValue());
        // Microseconds from the monotonic clock: 5,000,000,000 ns gives 5,000,000; the finish time
        // uses the same unit.
        tracingContext.setClientStartTime(System.nanoTime() / 1000);

        setClientTags();
    }

    private void setClientTags() {
        TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
        addTag("remote.namespace-id", tsfCoreContext.getDownstreamNamespaceId());
        addTag("remote.application-id", tsfCoreContext.getDownstreamApplicationId());
        addTag("remote.group-id", tsfCoreContext.getDownstreamGroupId());
        addUnitTags();
    }

    private void addUnitTags() {
        // Unit context values are cast to String; a non-String value throws ClassCastException
        // here.
        String tsfId = (String) TsfUnitCoreUtil.getUnitContextMap().get(TsfUnitCoreUtil.SELF_TSF_ID);
        addTag("tsf-id", tsfId);

        String remoteTsfId = TsfCoreContextHolder.get().getDestTsfId();
        addTag("remote.tsf-id", remoteTsfId);

        String unitId = (String) TsfUnitCoreUtil.getUnitContextMap().get(TsfUnitCoreUtil.SELF_UNIT_ID);
        addTag("tsf-unit-id", unitId);

        String destTsfUnitId = TsfCoreContextHolder.get().getDestTsfUnitId();
        addTag("remote.tsf-unit-id", destTsfUnitId);

        String unitType = TsfCoreContextHolder.get().getDestTsfUnitType();
        addTag("tsf-unit-type", unitType);
    }

    /**
     * Null or empty values are skipped, so missing downstream data adds no tag.
     */
    private void addTag(String key, String value) {
        TsfTracingContext tracingContext = TsfTracingContextHolder.get();
        if (!StringUtils.isEmpty(value)) {
            tracingContext.setClientTag(key, value);
        }
    }

    /**
     * Sets the status and exception from the outcome. With no response, the exception type and
     * message pick the status: ConnectException, or a SocketTimeoutException saying "connect timed
     * out", gives connect_error. "Read timed out" gives timeout_error, and an
     * IllegalStateException with "No instances available" gives unavailable_error. Anything else
     * gives "error".
     */
    private void resolveResponseTracingInfo(ClientHttpResponse response, Throwable error) {
        TsfTracingContext tracingContext = TsfTracingContextHolder.get();

        if (null == response) {

            if (error instanceof ConnectException) {

                tracingContext.setClientResultStatus("connect_error");

            } else if (error instanceof SocketTimeoutException && error.getMessage() != null
                    && error.getMessage().contains("connect timed out")) {

                tracingContext.setClientResultStatus("connect_error");

            } else if (error instanceof SocketTimeoutException && error.getMessage() != null
                    && error.getMessage().contains("Read timed out")) {

                tracingContext.setClientResultStatus("timeout_error");

            } else if (error instanceof IllegalStateException && error.getMessage() != null
                    && error.getMessage().contains("No instances available")) {
                tracingContext.setClientResultStatus("unavailable_error");

            } else {
                tracingContext.setClientResultStatus("error");
            }

        } else {
            try {
                // A response yields its numeric code, for example "404"; if reading it throws, the
                // status becomes "error".
                tracingContext.setClientResultStatus(String.valueOf(response.getStatusCode().value()));
            } catch (Exception e) {
                tracingContext.setClientResultStatus("error");
                if (log.isTraceEnabled()) {
                    log.trace(e.getMessage(), e);
                }
            }

        }

        // Set to null when there is no message, so an exception stored earlier on this context is
        // not carried into this call's record.
        if (null != error && !StringUtils.isEmpty(error.getMessage())) {
            tracingContext.setClientException(error.getMessage());
        } else {
            tracingContext.setClientException(null);
        }

        tracingContext.setClientFinishTime(System.nanoTime() / 1000);
    }

    private void collectInvocationStat() {
        if (null != invocationStatCollection) {
            TsfTracingContext tracingContext = TsfTracingContextHolder.get();
            // Each call makes a new stat with a random id, named from the context's client span
            // name.
            String name = tracingContext.getTsfSpanName(zipkin2.Span.Kind.CLIENT);
            InvocationStat invocationStat = new InvocationStat(RandomUtils.createRandomId(), name);
            invocationStat.setKind(InvocationStat.Kind.CLIENT);
            invocationStat.setHttpMethod(tracingContext.getHttpMethod());
            HashMap<String, Object> treaceTags = tracingContext.getTracingTags(zipkin2.Span.Kind.CLIENT);
            Iterator<Map.Entry<String, Object>> iterator = treaceTags.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                // The localComponent tag becomes the category rather than a tag: "mysql" is
                // upper-cased to MYSQL. A value that matches no Category constant makes valueOf
                // throw IllegalArgumentException.
                if (entry.getKey().equals("localComponent")) {
                    invocationStat.setCategory(InvocationStat.Category.valueOf(entry.getValue().toString().toUpperCase()));
                } else {
                    invocationStat.setTag(entry.getKey(), entry.getValue());
                }

            }
            InvocationEndpoint local = new InvocationEndpoint();
            local.setServiceName(tracingContext.getLocalServiceName(zipkin2.Span.Kind.CLIENT));
            local.setInterfaceName(tracingContext.getLocalInterface(zipkin2.Span.Kind.CLIENT));
            local.setIpv4(tracingContext.getLocalIpv4(zipkin2.Span.Kind.CLIENT));
            // The port is stored as the String form of whatever the context returns.
            local.setPort(String.valueOf(tracingContext.getLocalPort(zipkin2.Span.Kind.CLIENT)));
            local.setMethod(tracingContext.getHttpMethod());
            invocationStat.setLocal(local);

            InvocationEndpoint remote = new InvocationEndpoint();
            remote.setServiceName(tracingContext.getRemoteServiceName(zipkin2.Span.Kind.CLIENT));
            remote.setInterfaceName(tracingContext.getRemoteInterface(zipkin2.Span.Kind.CLIENT));
            remote.setIpv4(tracingContext.getRemoteIpv4(zipkin2.Span.Kind.CLIENT));
            remote.setPort(String.valueOf(tracingContext.getRemotePort(zipkin2.Span.Kind.CLIENT)));
            invocationStat.setRemote(remote);

            // The next line sets duration to finish minus start in microseconds, for example
            // 5,012,500 − 5,000,000 = 12,500; stop() is not used on this path.
            invocationStat.setStatusCode(tracingContext.getResultStatus(zipkin2.Span.Kind.CLIENT));
            //计算时间
            invocationStat.setDuration(tracingContext.getClientFinishTime() - tracingContext.getClientStartTime());
            invocationStatCollection.putInvocationStat(invocationStat);
        }
    }

}
