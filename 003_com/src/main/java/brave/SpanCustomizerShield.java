package brave;

import brave.handler.MutableSpan;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Span customizer that delegates to a span and can also set its local endpoint
 * through the span's {@link MutableSpan} state.
 */
public class SpanCustomizerShield implements SpanCustomizer {
	/**
	 * Debug output from this class is logged under the MessageListenerInterceptor logger name, so
	 * enable that category to see it.
	 */
	final private static Log log = LogFactory.getLog("com.tencent.tsf.sleuth.instrument.rocketmq.MessageListenerInterceptor");

  final Span delegate;
  final MutableSpan state;

  SpanCustomizerShield(Span delegate) {
    this.delegate = delegate;
    // The state is looked up once here and may be null; the local* setters then silently do
    // nothing.
    this.state = getMutableSpan(delegate);
  }

  @Override public SpanCustomizer name(String name) {
    delegate.name(name);
    return this;
  }

  public SpanCustomizer annotate(String value) {
    delegate.annotate(value);
    return this;
  }

  @Override public SpanCustomizer tag(String key, String value) {
    delegate.tag(key, value);
    return this;
  }

  public SpanCustomizer localServiceName(String localSerivceName) {
    if (null != state) {
      // All three local* setters lock on the same MutableSpan, so endpoint writes made through
      // this customizer never interleave.
      synchronized (state) {
        state.localServiceName(localSerivceName);
      }
    }
    return this;
  }

  public SpanCustomizer localIp(String localIp) {
    if (null != state) {
      synchronized (state) {
        state.localIp(localIp);
      }
    }
    return this;
  }

  public SpanCustomizer localPort(int localPort) {
    if (null != state) {
      synchronized (state) {
        state.localPort(localPort);
      }
    }
    return this;
  }

  /**
   * Get MutableSpan with reflection of RealSpan field
   * @param delegate delegate from RealSpan
   * @return the span state, or null if it cannot be read
   */
  private MutableSpan getMutableSpan(Span delegate) {
	  MutableSpan mutableSpan = null;
	  try {
		  // getDeclaredField searches only the runtime class itself, not its superclasses.
		  Field state = delegate.getClass().getDeclaredField("state");
		  state.setAccessible(true);
		  mutableSpan = (MutableSpan)state.get(delegate);
	  }catch (NoSuchFieldException e){
		  // Falls back to a wrapper holding a field named "delegate" and unwraps exactly one level
		  // to find "state" there.
		  try {
			  // LazySpan does not have this field, if LazySpan's delegate(real span) is RealSpan, add this try
			  Field lazySpanField = delegate.getClass().getDeclaredField("delegate");
			  lazySpanField.setAccessible(true);
			  Span delegateSpan = (Span)lazySpanField.get(delegate);
			  Field stateInDelegateSpan = delegateSpan.getClass().getDeclaredField("state");
			  stateInDelegateSpan.setAccessible(true);
			  mutableSpan = (MutableSpan)stateInDelegateSpan.get(delegateSpan);
		  } catch (Exception ex){
			  if (log.isDebugEnabled()) {
				  log.debug("can not get mutablespan from delegate.");
			  }
		  }
	  } catch (Exception e) {
		  if (log.isDebugEnabled()) {
			  log.debug("can not get mutablespan from delegate.");
		  }
	  }
	  // Null on any lookup failure; the failure is logged only at debug level.
	  return mutableSpan;
  }
  // NOTE: SpanCustomizer.equals doesn't defer to the delegate
  @Override public String toString() {
    return "SpanCustomizer(" + delegate.toString() + ")";
  }
}
