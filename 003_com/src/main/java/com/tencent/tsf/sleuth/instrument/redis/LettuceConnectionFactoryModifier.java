/*
 * Adds Brave tracing to the shared connection of a Spring LettuceConnectionFactory. It reaches the
 * connection through the factory's private getSharedConnection method, then overwrites the
 * connection's private command fields with tracing wrappers. Standalone and sentinel connections
 * get a wrapper around their existing async commands, and a JDK dynamic proxy driven by
 * TracingRedisHandler around their sync commands. Cluster connections get only the sync proxy. The
 * Tracer is resolved once, when the object is built, while RedisProperties is looked up again on
 * each fieldModifier call.
 */
package com.tencent.tsf.sleuth.instrument.redis;

import brave.Tracer;

import com.tencent.tsf.sleuth.instrument.redis.lettuceCluster.TracingRedisSentinelAsyncCommands;
import com.tencent.tsf.sleuth.instrument.redis.lettuceStandalone.AsyncTracingRedisCommands;

import io.lettuce.core.RedisAsyncCommandsImpl;
import io.lettuce.core.StatefulRedisConnectionImpl;
import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.cluster.StatefulRedisClusterConnectionImpl;
import io.lettuce.core.cluster.api.sync.RedisAdvancedClusterCommands;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.sentinel.StatefulRedisSentinelConnectionImpl;
import io.lettuce.core.sentinel.api.async.RedisSentinelAsyncCommands;
import io.lettuce.core.sentinel.api.sync.RedisSentinelCommands;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

/**
 * @see LettuceConnectionFactory
 */
public class LettuceConnectionFactoryModifier {

    /**
     * The logger is registered under LettuceConnectionFactory rather than this class, so its
     * warnings and errors appear in that category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LettuceConnectionFactory.class);

    private final Tracer tracer;

    private ApplicationContext applicationContext;

    public LettuceConnectionFactoryModifier(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        // Spring's getBean throws when no Tracer bean exists, so this object cannot be built
        // without one.
        this.tracer = applicationContext.getBean(Tracer.class);
    }

    // 覆写生成的 redis 链接
    public void fieldModifier(LettuceConnectionFactory lettuceConnectionFactoryBean) {
        // Swaps the async and sync fields of the factory's shared connection for tracing wrappers
        // (of a cluster connection, only sync).
        // A null or unrecognised connection type matches no branch and is left untouched. Every
        // failure is logged and swallowed, so the factory keeps working without tracing.
        try {
            // The lookup happens inside the try, so a missing RedisProperties bean is logged as an
            // error instead of propagating.
            RedisProperties redisProperties = applicationContext.getBean(RedisProperties.class);
            Class<? extends LettuceConnectionFactory> factoryBeanClass = lettuceConnectionFactoryBean.getClass();
            Method getSharedConnection;
            String getSharedConnectionName = "getSharedConnection";
            // getDeclaredMethod only searches the exact runtime class. For a subclass of
            // LettuceConnectionFactory it throws NoSuchMethodException, which ends up in the error
            // branch below.
            getSharedConnection = factoryBeanClass.getDeclaredMethod(getSharedConnectionName);
            getSharedConnection.setAccessible(true);

            // Reflection wraps anything thrown inside getSharedConnection in an
            // InvocationTargetException, and that is the case the catch logs as a warning.
            StatefulConnection statefulConnection = (StatefulConnection) getSharedConnection.invoke(lettuceConnectionFactoryBean);

            if(statefulConnection instanceof StatefulRedisConnectionImpl){
                StatefulRedisConnectionImpl statefulRedisConnection = (StatefulRedisConnectionImpl) statefulConnection;
                RedisCommands sync;
                // The original async commands are captured before the field is replaced, so the
                // wrapper delegates to the real implementation and not to itself.
                RedisAsyncCommandsImpl async = (RedisAsyncCommandsImpl) statefulRedisConnection.async();
                // The codec is read from the connection's private field by name. A Lettuce version
                // without that field throws NoSuchFieldException, before anything has been
                // replaced.
                RedisCodec codec = (RedisCodec)this.getField(statefulRedisConnection, "codec");
                AsyncTracingRedisCommands asyncProxy = new AsyncTracingRedisCommands(
                        (StatefulRedisConnection) statefulRedisConnection,
                        codec, tracer, async, redisProperties);

                this.setField(statefulRedisConnection, "async", asyncProxy);

                // sync is read only after async has been swapped. The proxy then wraps whatever
                // sync object the connection holds at that moment.
                sync = statefulRedisConnection.sync();
                TracingRedisHandler handler = new TracingRedisHandler(sync, tracer, redisProperties);
                // The proxy implements RedisCommands and nothing else, so code that casts the sync
                // field to another interface will fail.
                Object proxy = Proxy.newProxyInstance(sync.getClass().getClassLoader(), new Class[]{RedisCommands.class}, handler);
                this.setField(statefulRedisConnection, "sync", proxy);
                // Only this branch returns early. The other branches simply fall through to the
                // end of the try.
                return;
            }else if(statefulConnection instanceof StatefulRedisSentinelConnectionImpl)
            {
                StatefulRedisSentinelConnectionImpl statefulRedisSentinelConnection = (StatefulRedisSentinelConnectionImpl) statefulConnection;

                RedisSentinelAsyncCommands redisSentinelAsyncCommands = statefulRedisSentinelConnection.async();

                TracingRedisSentinelAsyncCommands asyncProxy = new TracingRedisSentinelAsyncCommands(redisSentinelAsyncCommands, tracer, redisProperties);

                this.setField(statefulRedisSentinelConnection, "async", asyncProxy);

                RedisSentinelCommands sync = statefulRedisSentinelConnection.sync();
                TracingRedisHandler handler = new TracingRedisHandler(sync, tracer, redisProperties);

                Object proxy = Proxy.newProxyInstance(sync.getClass().getClassLoader(), new Class[]{RedisSentinelCommands.class}, handler);
                this.setField(statefulRedisSentinelConnection, "sync", proxy);
            }else if(statefulConnection instanceof StatefulRedisClusterConnectionImpl)
            {
                StatefulRedisClusterConnectionImpl redisClusterConnection = (StatefulRedisClusterConnectionImpl) statefulConnection;

                // Only the sync commands: the Lettuce 5 async cluster wrapper is left out (README.md)

                RedisAdvancedClusterCommands sync = redisClusterConnection.sync();
                TracingRedisHandler handler = new TracingRedisHandler(sync, tracer, redisProperties);

                Object proxy = Proxy.newProxyInstance(sync.getClass().getClassLoader(), new Class[]{RedisAdvancedClusterCommands.class}, handler);
                this.setField(redisClusterConnection, "sync", proxy);
            }
        } catch (Throwable e) {
            String message = e.getMessage();
            if (e instanceof InvocationTargetException) {
                LOGGER.warn("Redis未启动。{}", message);
            } else {
                LOGGER.error("Redis 模块调用链埋点错误 {}", message);
            }

        }
    }

    /**
     * Looks up the field only on the target's exact runtime class, so inherited fields are not
     * found and raise NoSuchFieldException.
     */
    private Object getField(Object target, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Class targetClass = target.getClass();
        Field declaredField = targetClass.getDeclaredField(fieldName);
        declaredField.setAccessible(true);

        return declaredField.get(target);
    }

    /**
     * Same exact-class lookup as getField. Field.set throws IllegalArgumentException if the new
     * object is not assignable to the field's type.
     */
    private void setField(StatefulConnection target, String fieldName, Object newFiledObject) throws NoSuchFieldException, IllegalAccessException {
        Class<? extends StatefulConnection> targetClass = target.getClass();
        Field declaredField = targetClass.getDeclaredField(fieldName);
        declaredField.setAccessible(true);
        declaredField.set(target, newFiledObject);
    }
}
