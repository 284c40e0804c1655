/*
 * Moves the reactive Netty server onto a custom event loop group whose threads come from a fixed
 * pool, built with a virtual-thread factory when the running JDK provides one. asyncExecutor
 * creates the pool and eventLoopNettyCustomizer hands it to EventLoopNettyCustomizer. Its apply
 * builds the NioEventLoopGroup on that executor, and its destroy shuts the group down.
 */
package com.tencent.tsf.gateway.scg.config;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.netty.NettyServerCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.tsf.core.util.NamedThreadFactory;

import reactor.netty.http.server.HttpServer;

/**
 * Without havingValue, this matches only when kona.fiber.enabled is set and not false, so useFiber
 * below is normally true whenever these beans exist.
 */
@ConditionalOnProperty(prefix = "kona.fiber", name = "enabled")
@Configuration
public class KonaFiberConfiguration {

    @Value("${kona.fiber.thread.count:1000}")
    int fiberCount;

    /**
     * 0 means one event loop per available processor, e.g. 8 loops on an 8-core host.
     */
    @Value("${netty.nThread.count:0}")
    int nThreadCount;

    @Value("${kona.fiber.enabled:false}")
    boolean useFiber;

    private final static String THREAD_FACTORY_NAME = "fiber-thread-";

    /**
     * Each Netty event loop keeps one pool thread for its lifetime, so loops beyond fiberCount
     * would wait in the pool's queue; the default of 1000 far exceeds the processor-count default
     * for loops.
     */
    @Bean(name = "asyncExecutor")
    public Executor asyncExecutor() {
        // 创建固定大小线程池，启用协程时使用虚拟线程工厂
        return Executors.newFixedThreadPool(fiberCount, getThreadFactory(useFiber));
    }

    /**
     * falls back to a named thread factory when virtual threads are unavailable
     * @param useFiber fiber enabled
     * @return ThreadFactory
     */
    private ThreadFactory getThreadFactory(boolean useFiber){
        try {
            ThreadFactory threadFactory;
            if (!useFiber) {
                threadFactory = new NamedThreadFactory(THREAD_FACTORY_NAME);
            } else {
                // Thread.ofVirtual is looked up reflectively so the class still loads on JDKs
                // without virtual threads; there the lookup throws and the catch falls back to
                // named platform threads.
                Method m = Thread.class.getDeclaredMethod("ofVirtual");
                Object builder = m.invoke(null);
                Class<?> builderClass = Class.forName("java.lang.Thread$Builder");
                m = builderClass.getMethod("name", String.class);
                // Methods come from the public Thread.Builder interface because the builder's runtime class may not be public.
                m.setAccessible(true);
                Object namedBuilder = m.invoke(builder, THREAD_FACTORY_NAME);
                m = builderClass.getMethod("factory");
                m.setAccessible(true);
                threadFactory  = (ThreadFactory) m.invoke(namedBuilder);
            }
            return threadFactory;
        } catch (Throwable ignore) {
            // fallback
            return new NamedThreadFactory(THREAD_FACTORY_NAME);
        }
    }

    @Bean
    public EventLoopNettyCustomizer eventLoopNettyCustomizer(Executor asyncExecutor){
        return new EventLoopNettyCustomizer(nThreadCount, asyncExecutor);
    }


    private static class EventLoopNettyCustomizer implements NettyServerCustomizer, DisposableBean {

        private final int nThread;

        private volatile EventLoopGroup eventLoopGroup;

        private final Executor executor;

        private EventLoopNettyCustomizer(int nThread, Executor executor) {
            this.nThread = nThread == 0 ? Runtime.getRuntime().availableProcessors() : nThread;
            this.executor = executor;
        }

        @Override
        public HttpServer apply(HttpServer httpServer) {
            // 创建EventLoopGroup，使用异步线程池
            EventLoopGroup eventLoopGroup = this.eventLoopGroup = new NioEventLoopGroup(nThread, executor);
            // 将EventLoopGroup与Channel关联
            eventLoopGroup.register(new NioServerSocketChannel()).addListener(ChannelFutureListener.CLOSE);
            // The server runs on this group instead of Reactor Netty's default loops; the same
            // group was stored in the volatile field above so destroy can reach it.
            return httpServer.runOn(eventLoopGroup);
        }

        @Override
        public void destroy() {
            // Reading the volatile field once keeps the null check and the shutdown on the same
            // group; the field is still null if apply never ran.
            EventLoopGroup group = this.eventLoopGroup;
            if (group != null) {
                group.shutdownGracefully();
            }
        }
    }


}
