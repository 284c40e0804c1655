/*
 * Builds Apache HttpClient instances whose request chain is wrapped for tracing: the protocol
 * stage is wrapped in TracingProtocolExec, which also gets the optional invocation stat
 * collection, and the main stage in TracingMainExec. All three create overloads end in the
 * constructor, which rejects a null HttpTracing but accepts null stats.
 */
package brave.httpclient;

import brave.Tracing;
import brave.http.HttpTracing;

import com.tencent.tsf.monitor.invocation.InvocationStatCollection;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.execchain.ClientExecChain;

public final class TracingHttpClientBuilder extends HttpClientBuilder {
  /**
   * Wraps the Tracing in HttpTracing with its default settings before delegating.
   */
  public static HttpClientBuilder create(Tracing tracing, InvocationStatCollection invocationStatCollection) {
    return create(HttpTracing.create(tracing), invocationStatCollection);
  }

  /**
   * The form Sleuth calls; its clients report no invocation stats.
   */
  public static HttpClientBuilder create(HttpTracing httpTracing) {
    return create(httpTracing, null);
  }

  public static HttpClientBuilder create(HttpTracing httpTracing, InvocationStatCollection invocationStatCollection) {
    return new TracingHttpClientBuilder(httpTracing, invocationStatCollection);
  }

  final HttpTracing httpTracing;
  final InvocationStatCollection invocationStatCollection;

  /**
   * Package-private, so outside code reaches it only through the create overloads.
   */
  TracingHttpClientBuilder(HttpTracing httpTracing, InvocationStatCollection invocationStatCollection) {
    if (httpTracing == null) throw new NullPointerException("HttpTracing == null");
    this.httpTracing = httpTracing;
    this.invocationStatCollection = invocationStatCollection;
  }

  /**
   * HttpClientBuilder calls both decorate hooks while assembling the chain in build, so the fields
   * must be set before build runs.
   */
  @Override protected ClientExecChain decorateProtocolExec(
      final ClientExecChain protocolExec) {
    return new TracingProtocolExec(httpTracing, invocationStatCollection, protocolExec);
  }

  @Override protected ClientExecChain decorateMainExec(
      final ClientExecChain exec) {
    return new TracingMainExec(httpTracing, exec);
  }
}
