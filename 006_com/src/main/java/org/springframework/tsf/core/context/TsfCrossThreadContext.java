/*
 * Carries request context across threads. The supplier snapshots the current thread's core
 * context, cross context and RPC metadata into one object. Feeding that object to the consumer on
 * another thread installs the three parts there.
 */
package org.springframework.tsf.core.context;

import com.tencent.tsf.femas.common.context.Context;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.util.JacksonSerializer;

public class TsfCrossThreadContext {

    private static final Logger LOG = LoggerFactory.getLogger(TsfCrossThreadContext.class);

    public static final Supplier<TsfCrossThreadContext> TSF_CROSS_THREAD_CONTEXT_SUPPLIER = () -> {
        TsfCrossThreadContext tsfCrossThreadContext = new TsfCrossThreadContext();
        // This is a fresh live copy from the adaptor context. The cross context below is the very
        // object held in the CrossThreadLocal, not a copy, so both threads share it.
        tsfCrossThreadContext.setTsfCoreContext(TsfCoreContextHolder.get());
        tsfCrossThreadContext.setTsfCrossContext(TsfCrossContextHolder.get());
        tsfCrossThreadContext.setRpcInfoMetadata(Context.getRpcInfo().getMetadata().getAll());
        if (LOG.isDebugEnabled()) {
            // Serialization is done only when debug logging is on, since it walks the whole
            // object.
            LOG.debug("Context map is got: " + JacksonSerializer.serializer.serialize(tsfCrossThreadContext));
        }
        return tsfCrossThreadContext;
    };

    public static final Consumer<TsfCrossThreadContext> TSF_CROSS_THREAD_CONTEXT_CONSUMER = tsfCrossThreadContext -> {
        // Writes all sixteen core fields into the adaptor context; the object stays live, so
        // setters called on it later also write back.
        TsfCoreContextHolder.set(tsfCrossThreadContext.getTsfCoreContext());
        TsfCrossContextHolder.set(tsfCrossThreadContext.getTsfCrossContext());
        // Resetting first drops metadata left from earlier work on this thread, so only the
        // captured entries remain.
        Context.getRpcInfo().getMetadata().reset();
        Context.getRpcInfo().getMetadata().putAll(tsfCrossThreadContext.getRpcInfoMetadata());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Context map is set: " + JacksonSerializer.serializer.serialize(tsfCrossThreadContext));
        }
    };

    private TsfCoreContext tsfCoreContext;
    private TsfCoreContext tsfCrossContext;
    private Map<String, String> rpcInfoMetadata;

    public TsfCoreContext getTsfCoreContext() {
        return tsfCoreContext;
    }

    public void setTsfCoreContext(TsfCoreContext tsfCoreContext) {
        this.tsfCoreContext = tsfCoreContext;
    }

    public TsfCoreContext getTsfCrossContext() {
        return tsfCrossContext;
    }

    public void setTsfCrossContext(TsfCoreContext tsfCrossContext) {
        this.tsfCrossContext = tsfCrossContext;
    }

    public Map<String, String> getRpcInfoMetadata() {
        return rpcInfoMetadata;
    }

    public void setRpcInfoMetadata(Map<String, String> rpcInfoMetadata) {
        this.rpcInfoMetadata = rpcInfoMetadata;
    }

    @Override
    public String toString() {
        return "TsfCrossThreadContext{" +
                "tsfCoreContext=" + tsfCoreContext +
                ", tsfCrossContext=" + tsfCrossContext +
                ", rpcInfoMetadata=" + rpcInfoMetadata +
                '}';
    }
}
