/*
 * Wraps a Kafka producer send callback so that the send's span is finished on completion, tagged
 * with error details, a result status and the broker address. For a noop span create returns the
 * user callback unchanged; otherwise it returns a FinishSpan, or a DelegateAndFinishSpan that
 * first runs the user callback in the span's scope. The broker address is found by reflection: the
 * producer's "delegate" field is read as a KafkaProducer, its "metadata" field is read, and the
 * cluster's controller node gives host and port. The static producerDelegate holds the last
 * producer given to the four-argument create.
 */
package brave.kafka.clients;

import brave.Span;
import brave.internal.Nullable;
import brave.propagation.CurrentTraceContext;

import java.lang.reflect.Field;

import org.apache.kafka.clients.Metadata;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TracingCallback {

  private static final Logger logger = LoggerFactory.getLogger(TracingCallback.class);

  private static volatile Producer producerDelegate;

  /**
   * The form brave's TracingProducer calls. It does not pass itself, so the broker address is read
   * from the producer last given to the other form, if any.
   */
  static Callback create(@Nullable Callback delegate, Span span, CurrentTraceContext current) {
    return create(delegate, span, current, producerDelegate);
  }

  static Callback create(
      @Nullable Callback delegate, Span span, CurrentTraceContext current, Producer producer) {
    // This is one static field shared by all callbacks, and each create overwrites it. Each
    // callback keeps the producer it was created with for getNode.
    producerDelegate = producer;
    // The producer was already recorded above even when no wrapping happens.
    if (span.isNoop()) return delegate;
    FinishSpan callback = delegate == null ? new FinishSpan(span)
        : new DelegateAndFinishSpan(delegate, span, current);
    callback.producer = producer;
    return callback;
  }

  static class FinishSpan implements Callback {
    final Span span;
    Producer producer;

    FinishSpan(Span span) {
      this.span = span;
    }

    @Override public void onCompletion(RecordMetadata metadata, @Nullable Exception exception) {
      boolean hasException = false;
      if (exception != null) {
        span.error(exception);
        hasException = true;
        // Exceptions with no message are tagged with toString, which still names their class.
        if (exception.getMessage() != null) {
          span.tag("error", exception.getMessage());
        } else {
          span.tag("error", exception.toString());
        }
      }
      // Any failure of the address lookup is logged and swallowed, so the status tag and finish
      // below still run. If getMetadata returns null, the fetch throws here and is caught.
      try {
        Node node = getNode(producer);
        // remoteIpAndPort expects an IP literal, so a "localhost" controller is rewritten to the
        // loopback address.
        span.remoteIpAndPort("localhost".equals(node.host()) ? "127.0.0.1" : node.host(), node.port());
      }catch (Exception e) {
        logger.error("got error when parse kafka ip and port",e);
      }

      if (hasException) {
        span.tag("resultStatus", "error");
      }else{
        span.tag("resultStatus", "success");
      }

      span.finish();
    }
  }

  static final class DelegateAndFinishSpan extends FinishSpan {
    final Callback delegate;
    final CurrentTraceContext current;

    DelegateAndFinishSpan(Callback delegate, Span span, CurrentTraceContext current) {
      super(span);
      this.delegate = delegate;
      this.current = current;
    }

    @Override public void onCompletion(RecordMetadata metadata, @Nullable Exception exception) {
      // The user callback sees the span as current. The finally block finishes the span even if
      // the delegate throws.
      try (CurrentTraceContext.Scope ws = current.maybeScope(span.context())) {
        delegate.onCompletion(metadata, exception);
      } finally {
        super.onCompletion(metadata, exception);
      }
    }
  }

  /**
   * Uses the cluster controller, not the partition leader the record went to.
   */
  static Node getNode(Producer producer) {
    Metadata metadata = getMetadata(producer);
    Cluster cluster = metadata.fetch();
    return cluster.controller();
  }

  protected static Metadata getMetadata(Producer producer) {
    try {
      // getDeclaredField looks only at the producer's own class, so this works only for a wrapper
      // that declares a "delegate" field holding a KafkaProducer. Anything else fails and returns
      // null.
      Field field = producer.getClass().getDeclaredField("delegate");
      field.setAccessible(true);
      Object obj = field.get(producer);
      Field metadataField = ((KafkaProducer) obj).getClass().getDeclaredField("metadata");
      metadataField.setAccessible(true);
      return (Metadata) metadataField.get(obj);
    } catch (Exception e) {
      logger.error("can not parse host and port of kafka,which were used for span", e);
      return null;
    }
  }
}
