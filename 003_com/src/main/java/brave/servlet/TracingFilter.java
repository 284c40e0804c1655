/*
 * Wraps each servlet request in a Brave server span and copies request and response details into
 * the context held by TsfTracingContextHolder. doFilter first looks for a TraceContext request
 * attribute: if one is there, the filter already ran for this request, so it only re-scopes that
 * context around the chain. Otherwise it records request info and may build two spans from X-Tsf-*
 * headers: a finished external server span and an open external client span. The request's own
 * server span then becomes a child of the client span, or is extracted from the propagation
 * headers. After the chain, the finally block tags and finishes the span (or hands it to async
 * handling), reports an InvocationStat, clears the Tsf tracing context and finishes the client
 * span last.
 */
package brave.servlet;

import brave.Span;
import brave.SpanCustomizer;
import brave.SpanCustomizerShield;
import brave.Tracer;
import brave.Tracing;
import brave.http.HttpServerAdapter;
import brave.http.HttpServerHandler;
import brave.http.HttpServerRequest;
import brave.http.HttpServerResponse;
import brave.http.HttpTracing;
import brave.propagation.CurrentTraceContext;
import brave.propagation.Propagation;
import brave.propagation.TraceContext;
import brave.servlet.internal.ServletRuntime;

import com.tencent.tsf.monitor.invocation.InvocationEndpoint;
import com.tencent.tsf.monitor.invocation.InvocationStat;
import com.tencent.tsf.monitor.invocation.InvocationStatCollection;
import com.tencent.tsf.monitor.util.RandomUtils;
import com.tencent.tsf.sleuth.context.TsfTracingContext;
import com.tencent.tsf.sleuth.context.TsfTracingContextHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.util.StringUtils;

public final class TracingFilter implements Filter {

  private Log log = LogFactory.getLog(TracingFilter.class);

  /**
   * Filled from spring.application.name only when Spring injects this bean. It is used as the
   * local service name and as the remote service name of the external client span.
   */
  @Value("${spring.application.name:}")
  String serviceName;

  /**
   * Passed to TsfTracingContext.setLocalPort inside a try. A failure there is logged at trace
   * level only.
   */
  @Value("${server.port:}")
  Integer port;

  /**
   * Reads propagation headers straight from the servlet request; the extractor built in the
   * constructor uses it.
   */
  static final Propagation.Getter<HttpServletRequest, String> GETTER =
      new Propagation.Getter<HttpServletRequest, String>() {

        @Override
        public String get(HttpServletRequest carrier, String key) {
          return carrier.getHeader(key);
        }

        @Override
        public String toString() {
          return "HttpServletRequest::getHeader";
        }
      };

  /**
   * Serves the synchronous handler and the method and path lookups when joining an external client
   * span.
   */
  static final HttpServletAdapter ADAPTER = new HttpServletAdapter();

  public static Filter create(Tracing tracing) {
    return new TracingFilter(HttpTracing.create(tracing));
  }

  public static Filter create(HttpTracing httpTracing) {
    return new TracingFilter(httpTracing);
  }

  /**
   * Unwraps the response and detects and handles async requests for the servlet API in use.
   */
  final ServletRuntime servlet = ServletRuntime.get();
  final CurrentTraceContext currentTraceContext;
  final Tracer tracer;
  /**
   * Works on servlet types through ADAPTER. asyncHandler below works on the generic request and
   * response types that servlet.handleAsync passes to it.
   */
  final HttpServerHandler<HttpServletRequest, HttpServletResponse> handler;
  final HttpServerHandler<HttpServerRequest, HttpServerResponse> asyncHandler;
  final TraceContext.Extractor<HttpServletRequest> extractor;

  /**
   * Optional. When it is absent, collectInvocationStat does nothing.
   */
  @Autowired(required = false)
  InvocationStatCollection invocationStatCollection;

  TracingFilter(HttpTracing httpTracing) {
    tracer = httpTracing.tracing().tracer();
    currentTraceContext = httpTracing.tracing().currentTraceContext();
    handler = HttpServerHandler.create(httpTracing, (HttpServerAdapter) ADAPTER);
    asyncHandler = HttpServerHandler.create(httpTracing);
    extractor = httpTracing.tracing().propagation().extractor(GETTER);
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpServletResponse httpResponse = servlet.httpServletResponse(response);

    TraceContext context = (TraceContext) request.getAttribute(TraceContext.class.getName());
    if (context != null) {
      // Only the outermost scope clears TsfTracingContextHolder, so a nested dispatch leaves the
      // outer request's data in place.
      boolean nested = currentTraceContext.get() != null;
      CurrentTraceContext.Scope scope = currentTraceContext.maybeScope(context);
      try {
        chain.doFilter(request, response);
      } finally {
        // Records the response with a null error even if the chain threw.
        resolveResponseTracingInfo(httpResponse, null);
        scope.close();
        if (!nested) {
          TsfTracingContextHolder.remove();
        }
      }
      return;
    }

    /*
     * TSF resolve server tracing info
     */
    this.resolveRequestTracingInfo(httpRequest);

    // Built before the client span because the client span becomes its child.
    Span exServerSpan = resolveExternalServerSpan(httpRequest);
    Span exClientSpan = resolveExternalClientSpan(httpRequest, exServerSpan);
    /*
     * TSF 解析请求SpanContext并创建新Span
     */
    Span span = resolveServerSpan(httpRequest, exClientSpan);

    // Add attributes for explicit access to customization or span context
    request.setAttribute(SpanCustomizer.class.getName(), span.customizer());
    // Storing the context here makes any later dispatch take the early branch above.
    request.setAttribute(TraceContext.class.getName(), span.context());

    Throwable error = null;
    // Makes the span current for downstream filters; the finally block closes it before the span
    // is finished.
    CurrentTraceContext.Scope scope = currentTraceContext.newScope(span.context());
    try {
      chain.doFilter(httpRequest, httpResponse); // any downstream filters see Tracer.currentSpan
    } catch (IOException | ServletException | RuntimeException | Error e) {
      // Kept for response resolution and handleSend, then rethrown unchanged.
      error = e;
      throw e;
    } finally {
      // 推送span tags
      addTags(httpRequest, span);
      // response 解析
      resolveResponseTracingInfo(httpResponse, error);
      // 上报到InvocationStatCollection 组件
      this.collectInvocationStat(httpRequest);
      // close scope 就是将Current Span remove
      scope.close();
      // The response is not complete yet, so finishing the span is deferred to async completion.
      if (servlet.isAsync(httpRequest)) { // we don't have the actual response, handle later
        servlet.handleAsync(asyncHandler, httpRequest, httpResponse, span);
      } else { // we have a response, so we can decorate it and finish the span
        handler.handleSend(ADAPTER.adaptResponse(httpRequest, httpResponse), error, span);
      }

      /*
       * TSF finish span 以及 上报 到TSF
       */
      TsfTracingContext tsfTracingContext = TsfTracingContextHolder.get();
      // Read before the holder is cleared on the next line. It becomes the client span's
      // remoteComponent.
      Object localComponent = tsfTracingContext.getClientTag("localComponent");
      TsfTracingContextHolder.remove();

      // Finished last so the client span's duration covers all server-side handling.
      finishExternalClientSpan(httpRequest, exClientSpan, error, localComponent);
    }
  }

  /*
   * TSF 创建 Server span
   */
  private Span resolveServerSpan(HttpServletRequest httpRequest, Span exClientSpan) {
    // With no external client span, the span is extracted from the headers and started by the
    // handler. Otherwise it joins the client span's context as its SERVER side, takes the HTTP
    // method as its name, gets method and path tags, and starts now.
    Span span;

    if (Objects.isNull(exClientSpan)) {
      // 没有外部客户端span，从请求中解析
      span = handler.handleReceive(extractor, httpRequest);
      span.remoteIpAndPort(httpRequest.getRemoteAddr(), httpRequest.getRemotePort());
    } else {
      // 基于外部客户端span创建server span
      span = tracer.joinSpan(exClientSpan.context()).kind(Span.Kind.SERVER);
      span.remoteIpAndPort(httpRequest.getRemoteAddr(), httpRequest.getRemotePort());
      String method = ADAPTER.method(httpRequest);
      span.customizer().name(method);
      if (method != null) {
        span.customizer().tag("http.method", method);
      }

      String path = ADAPTER.path(httpRequest);
      if (path != null) {
        span.customizer().tag("http.path", path);
      }

      span.start();
    }
    return span;
  }

  /*
   * TSF add tag
   */
  private void addTags(HttpServletRequest httpRequest, Span span) {
    // The route attribute is read after the chain has run. addTag skips null and empty values.
    addTag(span, "pathTemplate", (String) httpRequest.getAttribute("http.route"));
    addTag(span, "destination.namespace-id", TsfContext.getUpstreamNamespaceId());
    addTag(span, "destination.application-id", TsfContext.getUpstreamApplicationId());
    addTag(span, "destination.group-id", TsfContext.getUpstreamGroupId());

    addTag(span, "ratelimit-rule-id", TsfCoreContextHolder.get().getRatelimitRuleId());
    // The remote service name is set only when the upstream name is non-empty.
    if (!StringUtils.isEmpty(TsfContext.getUpstreamServiceName())) {
      span.remoteServiceName(TsfContext.getUpstreamServiceName());
    }
  }

  private void addTag(Span span, String key, String value) {
    if (!StringUtils.isEmpty(value)) {
      span.tag(key, value);
    }
  }

  @Override
  public void init(FilterConfig filterConfig){
  }

  @Override
  public void destroy() {
    // Clears the holder only for the thread that calls destroy.
    TsfTracingContextHolder.remove();
  }

  /*
   * TSF 处理跨进程调用链span
   */
  private Span resolveExternalServerSpan(HttpServletRequest httpRequest) {
    // X-Tsf-Server-Timestamp carries "start-end" in the microseconds Brave's start and finish
    // take. For example, "1000-1500" starts the span at 1000 and finishes it at 1500.
    Span exServerSpan = null;
    try {
      // The marker means an earlier pass already resolved it for this context, so it returns null
      // without rebuilding.
      if (containsSystemTag("tsf.server.span.resolved")) { // 已经被提前解析了
        return null;
      }
      String serverTimestamp = httpRequest.getHeader("X-Tsf-Server-Timestamp");
      if (StringUtils.isEmpty(serverTimestamp)) {
        return null;
      }
      String[] serverTimestamps = serverTimestamp.split("-");

      String interfaceName = httpRequest.getHeader("X-Tsf-Server-Service-Interface");
      interfaceName = StringUtils.isEmpty(interfaceName) ? "external" : interfaceName;
      // Joins the propagated context when one is extracted; otherwise starts a new trace.
      TraceContext traceContext = extractor.extract(httpRequest).context();
      exServerSpan = Objects.isNull(traceContext)
          ? tracer.newTrace() : tracer.joinSpan(traceContext);

      exServerSpan =
          exServerSpan.kind(Span.Kind.SERVER).name(interfaceName).start(Long.parseLong(serverTimestamps[0]));

      // Cast to reach the local endpoint setters.
      SpanCustomizerShield spanCustomizer = (SpanCustomizerShield) exServerSpan.customizer();
      String serverServiceName = httpRequest.getHeader("X-Tsf-Server-Service-Name");
      spanCustomizer.localServiceName(StringUtils.isEmpty(serverServiceName)
          ? "external" : serverServiceName);

      String serverLocalIpPort = httpRequest.getHeader("X-Tsf-Server-Ip-Port");
      if (!StringUtils.isEmpty(serverLocalIpPort)) {
        // Expects "ip:port". A missing port or a non-numeric value throws, and the catch below
        // handles it.
        String[] localIpPortArr = serverLocalIpPort.split(":");
        spanCustomizer.localIp(localIpPortArr[0]);
        spanCustomizer.localPort(Integer.parseInt(localIpPortArr[1]));
      }
      String serverRemoteIpPort = httpRequest.getHeader("X-Tsf-Server-Remote-Ip-Port");
      if (StringUtils.isEmpty(serverRemoteIpPort)) {
        exServerSpan.remoteIpAndPort(httpRequest.getRemoteAddr(), httpRequest.getRemotePort());
      } else {
        String[] remoteIpPortArr = serverRemoteIpPort.split(":");
        exServerSpan.remoteIpAndPort(remoteIpPortArr[0], Integer.parseInt(remoteIpPortArr[1]));
      }

      exServerSpan.tag("localInterface", interfaceName);
      String serverLocalComponent = httpRequest.getHeader("X-Tsf-Server-Local-Component");
      exServerSpan.tag("localComponent",
          StringUtils.isEmpty(serverLocalComponent) ? "ms" : serverLocalComponent);
      // 能执行到这里即视为成功
      exServerSpan.tag("resultStatus", "200");
      // Finished at once because the headers supply its whole lifetime.
      exServerSpan.finish(Long.parseLong(serverTimestamps[1]));
    } catch (Exception e) {
      e.printStackTrace();
      if (exServerSpan != null) {
        exServerSpan.abandon();
        exServerSpan = null;
      }
    }
    // Reached only when the timestamp header was present, whether parsing succeeded or failed.
    // Early returns skip the marker.
    setSystemTag(
        new Tag("tsf.server.span.resolved", "true", Tag.ControlFlag.TRANSITIVE));

    return exServerSpan;
  }

  /**
   * Starts the span at the X-Tsf-Client-Timestamp value but leaves it open;
   * finishExternalClientSpan finishes it after the chain. Its parent is exServerSpan when present,
   * otherwise whatever the headers carry.
   */
  private Span resolveExternalClientSpan(HttpServletRequest httpRequest, Span exServerSpan) {
    Span exClientSpan = null;
    try {
      if (containsSystemTag("tsf.client.span.resolved")) {
        return null;
      }
      String clientTimestamp = httpRequest.getHeader("X-Tsf-Client-Timestamp");
      if (StringUtils.isEmpty(clientTimestamp)) {
        return null;
      }
      String interfaceName = httpRequest.getHeader("X-Tsf-Client-Service-Interface");
      interfaceName = StringUtils.isEmpty(interfaceName) ? "external" : interfaceName;

      exClientSpan = Objects.isNull(exServerSpan) ? tracer.nextSpan(extractor.extract(httpRequest))
          : tracer.newChild(exServerSpan.context());
      exClientSpan.kind(Span.Kind.CLIENT).name(interfaceName)
          .start(Long.parseLong(clientTimestamp));

      exClientSpan.tag("localInterface", interfaceName);

    } catch (Exception e) {
      e.printStackTrace();
    }

    setSystemTag(
        new Tag("tsf.client.span.resolved", "true", Tag.ControlFlag.TRANSITIVE));

    return exClientSpan;
  }

  private void finishExternalClientSpan(HttpServletRequest httpRequest, Span exClientSpan,
      Throwable error, Object localComponent) {
    if (Objects.isNull(exClientSpan)) {
      return;
    }
    // The finally block finishes the span even if reading the headers throws.
    try {
      SpanCustomizerShield spanCustomizer = (SpanCustomizerShield) exClientSpan.customizer();
      String clientServiceName = httpRequest.getHeader("X-Tsf-Client-Service-Name");
      spanCustomizer.localServiceName(StringUtils.isEmpty(clientServiceName)
          ? "external" : clientServiceName);

      String clientLocalIpPort = httpRequest.getHeader("X-Tsf-Client-Ip-Port");
      if (!StringUtils.isEmpty(clientLocalIpPort)) {
        String[] localIpPortArr = clientLocalIpPort.split(":");
        spanCustomizer.localIp(localIpPortArr[0]);
        spanCustomizer.localPort(Integer.parseInt(localIpPortArr[1]));
      }

      // The remote side of the external client is this application.
      exClientSpan.remoteServiceName(serviceName);
      String serverLocalComponent = httpRequest.getHeader("X-Tsf-Client-Local-Component");
      exClientSpan.tag("localComponent",
          StringUtils.isEmpty(serverLocalComponent) ? "ms" : serverLocalComponent);
      // Uses the server side's localComponent from the Tsf context and defaults to "ms".
      exClientSpan.tag("remoteComponent", Objects.isNull(localComponent) ? "ms" : (String) localComponent);

      if (null == error) {
        exClientSpan.tag("resultStatus", "200");
      } else {
        exClientSpan.tag("resultStatus", "error");
        // addTag leaves the tag out when the message is empty.
        addTag(exClientSpan, "error", error.getMessage());
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      exClientSpan.finish();
    }
  }

  /**
   * Appends to the list held by the core context and stores it back.
   */
  private void setSystemTag(Tag tag) {
    TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
    List<Tag> systemTags = tsfCoreContext.getSystemTags();
    systemTags.add(tag);
    tsfCoreContext.setSystemTags(systemTags);
  }

  /**
   * Matches on key only; the tag value is ignored.
   */
  private boolean containsSystemTag(String key) {
    TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
    List<Tag> systemTags = tsfCoreContext.getSystemTags();
    return systemTags.stream().anyMatch(tag -> tag.getKey().equals(key));
  }

  /*
   * TSF resolve server tracing info
   */
  private void resolveRequestTracingInfo(HttpServletRequest httpRequest) {
    if (null == httpRequest) {
      return;
    }
    TsfTracingContext context = TsfTracingContextHolder.get();
    if (!StringUtils.isEmpty(httpRequest.getRequestURI())) {
      context.setLocalInterface(httpRequest.getRequestURI());
    }
    try {
      context.setLocalServiceName(serviceName);
    } catch (Exception ignored) {
    }
    try {
      context.setLocalPort(port);
    } catch (Exception e) {
      if (log.isTraceEnabled()) {
        log.trace(e.getMessage(), e);
      }
    }
    context.setHttpMethod(httpRequest.getMethod());
    context.setServerProtocol("http");
    context.setServerStartTime(System.nanoTime() / 1000);
  }

  /*
   * TSF resolve server response info
   */
  private void resolveResponseTracingInfo(HttpServletResponse httpResponse, Throwable error) {
    TsfTracingContext context = TsfTracingContextHolder.get();
    // The status is "error" for a null response or any error; otherwise it is the numeric status,
    // such as "404".
    if (null == httpResponse) {
      context.setServerResultStatus("error");
    } else if (null != error) {
      context.setServerResultStatus("error");
    } else {
      context.setServerResultStatus(String.valueOf(httpResponse.getStatus()));
    }
    if (null != error && !StringUtils.isEmpty(error.getMessage())) {
      context.setServerException(error.getMessage());
    } else {
      // Cleared explicitly so an earlier exception message is not reported for this response.
      context.setServerException(null);
    }
    context.setServerFinishTime(System.nanoTime() / 1000);
  }

  /*
   * TSF 收集服务端监控数据
   */
  private void collectInvocationStat(HttpServletRequest httpRequest) {
    if (null != invocationStatCollection) {
      TsfTracingContext context = TsfTracingContextHolder.get();

      String name = context.getTsfSpanName(zipkin2.Span.Kind.SERVER);
      InvocationStat stat = new InvocationStat(RandomUtils.createRandomId(), name);
      stat.setKind(InvocationStat.Kind.SERVER);
      HashMap<String, Object> tags = context.getTracingTags(zipkin2.Span.Kind.SERVER);
      Iterator<Map.Entry<String, Object>> entryIterator = tags.entrySet().iterator();
      while (entryIterator.hasNext()) {
        Map.Entry<String, Object> entry = entryIterator.next();
        if (entry.getKey().equals("localComponent")) {
          // The value is upper-cased to pick the Category constant. For example, "ms" becomes MS.
          // All other tags are copied as-is.
          stat.setCategory(InvocationStat.Category.valueOf(entry.getValue().toString().toUpperCase()));
        } else {
          stat.setTag(entry.getKey(), entry.getValue());
        }
      }
      if (!StringUtils.isEmpty(TsfCoreContextHolder.get().getRatelimitRuleId())) {
        stat.setTag("ratelimit-rule-id", TsfCoreContextHolder.get().getRatelimitRuleId());
      }
      InvocationEndpoint localEndpoint = new InvocationEndpoint();
      localEndpoint.setServiceName(context.getLocalServiceName(zipkin2.Span.Kind.SERVER));
      localEndpoint.setInterfaceName(context.getLocalInterface(zipkin2.Span.Kind.SERVER));
      localEndpoint.setIpv4(context.getLocalIpv4(zipkin2.Span.Kind.SERVER));
      localEndpoint.setPort(String.valueOf(context.getLocalPort(zipkin2.Span.Kind.SERVER)));
      localEndpoint.setMethod(httpRequest.getMethod());
      // Stored into the context first so the endpoint reads the route-based template.
      context.setPathTemplate((String) httpRequest.getAttribute("http.route"));
      localEndpoint.setPathTemplate(context.getPathTemplate());
      stat.setLocal(localEndpoint);
      stat.setStatusCode(context.getResultStatus(zipkin2.Span.Kind.SERVER));
      // Microsecond difference. For example, start 1,200,000 and finish 1,500,000 give a duration
      // of 300,000.
      stat.setDuration(context.getServerFinishTime() - context.getServerStartTime());
      invocationStatCollection.putInvocationStat(stat);
    }
  }
}
