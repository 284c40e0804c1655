package com.tencent.tsf.femas.common.context.factory;

/*
 * Stand-in for the femas framework's ContextFactory (femas-common): the one Context of the process,
 * the implementation named in META-INF/services/com.tencent.tsf.femas.common.context.Context.
 */

import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.ContextConstant;

import java.util.Iterator;
import java.util.ServiceLoader;

public class ContextFactory {

    private static volatile Context context;

    private static final ContextConstant CONTEXT_CONSTANT = new ContextConstant();

    public static Context getContextInstance() {
        if (context == null) {
            synchronized (ContextFactory.class) {
                if (context == null) {
                    Iterator<Context> contexts = ServiceLoader.load(Context.class, Context.class.getClassLoader()).iterator();
                    if (!contexts.hasNext()) {
                        throw new IllegalStateException("No " + Context.class.getName() + " in META-INF/services");
                    }
                    context = contexts.next();
                }
            }
        }
        return context;
    }

    public static ContextConstant getContextConstantInstance() {
        return CONTEXT_CONSTANT;
    }
}
