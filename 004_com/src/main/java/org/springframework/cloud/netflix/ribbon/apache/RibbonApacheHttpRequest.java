/*
 * Builds an Apache HttpClient request from a Ribbon command context, carrying over the method,
 * URI, headers, query parameters and an optional streamed body, then runs the context's request
 * customizers on the builder. A per-request socket timeout can come from the x-mg-timeout header.
 * It is applied to a copy of the given RequestConfig, so the config passed in stays unchanged.
 * withNewUri gives a separate request whose context points at another URI.
 */
package org.springframework.cloud.netflix.ribbon.apache;

import java.net.URI;
import java.util.List;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.BasicHttpEntity;
import org.springframework.cloud.netflix.ribbon.support.ContextAwareRequest;
import org.springframework.cloud.netflix.ribbon.support.RibbonCommandContext;
import org.springframework.cloud.netflix.ribbon.support.RibbonRequestCustomizer;
import org.springframework.util.StringUtils;

public class RibbonApacheHttpRequest extends ContextAwareRequest implements Cloneable {

	public RibbonApacheHttpRequest(RibbonCommandContext context) {
		super(context);
	}

	public HttpUriRequest toRequest(final RequestConfig requestConfig) {
		final RequestBuilder builder = RequestBuilder
				.create(this.context.getMethod());
		builder.setUri(uri);
		// Add headers as-is
		for (final String name : this.context.getHeaders().keySet()) {
			final List<String> values = this.context.getHeaders().get(name);
			for (final String value : values)
				builder.addHeader(name, value);
		}
		// Add parameters
		for (final String name : this.context.getParams().keySet()) {
			final List<String> values = this.context.getParams().get(name);
			for (final String value : values)
				builder.addParameter(name, value);
		}

		if (this.context.getRequestEntity() != null) {
			final BasicHttpEntity entity = new BasicHttpEntity();
			entity.setContent(this.context.getRequestEntity());
			Long contentLength = context.getContentLength();
			// A GET whose body length is unknown is sent with length 0. Other methods with no
			// length keep the entity's unknown length.
			if ("GET".equals(this.context.getMethod()) && (contentLength == null || contentLength < 0)) {
				entity.setContentLength(0L);
			} else if (contentLength != null) {
				entity.setContentLength(contentLength);
			}
			builder.setEntity(entity);
		}
		// Customizers run before the config is set, so any config they put on the builder is
		// replaced below.
		RibbonRequestCustomizer.Runner.customize(context.getRequestCustomizers(), builder);
		// A timeout header overrides the socket timeout for this request
		List<String> list = context.getHeaders().get("x-mg-timeout");
		if (list != null && !list.isEmpty() && !StringUtils.isEmpty(list.get(0))) {
			// Only the first header value counts. For example, "5000" gives a 5000 ms socket
			// timeout, while the other settings stay as copied.
			final RequestConfig.Builder configBuilder = RequestConfig.copy(requestConfig);
			try {
				configBuilder.setSocketTimeout(Integer.parseInt(list.get(0)));
			}
			catch (NumberFormatException e) {
				// an unparseable timeout keeps the configured socket timeout
			}
			builder.setConfig(configBuilder.build());
		} else {
			builder.setConfig(requestConfig);
		}
		return builder.build();
	}

	public RibbonApacheHttpRequest withNewUri(URI uri) {
		// The new context is built for the given URI, and this request is left as it is.
		return new RibbonApacheHttpRequest(newContext(uri));
	}
}
