package brave.httpclient;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestWrapper;

/**
 * Stand-in for brave-instrumentation-httpclient's HttpAdapter, Brave's Apache HttpClient adapter up to
 * Brave 5.9 (gone from the Brave 5.13 of this stack), which the SDK's brave.httpclient.TracingProtocolExec
 * is written against.
 */
final class HttpAdapter extends brave.http.HttpClientAdapter<HttpRequestWrapper, HttpResponse> {

  @Override public String method(HttpRequestWrapper request) {
    return request.getRequestLine().getMethod();
  }

  @Override public String url(HttpRequestWrapper request) {
    if (request.getURI().isAbsolute() || request.getTarget() == null) return request.getURI().toString();
    return request.getTarget().toURI() + request.getURI();
  }

  @Override public String requestHeader(HttpRequestWrapper request, String name) {
    Header header = request.getFirstHeader(name);
    return header != null ? header.getValue() : null;
  }

  @Override public Integer statusCode(HttpResponse response) {
    return response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : null;
  }
}
