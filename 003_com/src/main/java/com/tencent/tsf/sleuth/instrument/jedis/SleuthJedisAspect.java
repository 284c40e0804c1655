/*
 * Intercepts the RedisConnectionFactory methods that hand out plain, cluster and sentinel
 * connections. When the returned connection is Jedis-backed, each advice replaces the connection's
 * inner Jedis or JedisCluster with a class-based proxy advised by JedisCommonInterceptor, writing
 * the private field by reflection. The same connection object is returned, so callers see no
 * change of type. Every connection gets its own proxy and interceptor. If the swap fails, the
 * error is logged at debug level and the connection is returned untraced.
 */
package com.tencent.tsf.sleuth.instrument.jedis;

import brave.Tracing;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisSentinelConnection;
import org.springframework.data.redis.connection.jedis.JedisClusterConnection;
import org.springframework.data.redis.connection.jedis.JedisConnection;
import org.springframework.data.redis.connection.jedis.JedisSentinelConnection;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

@Aspect
public class SleuthJedisAspect {

    private static final Log log = LogFactory.getLog(SleuthJedisAspect.class);

    private Tracing tracing;

    public SleuthJedisAspect(Tracing tracing) {
        this.tracing = tracing;
    }

    /**
     * Matches getConnection with any arguments on any RedisConnectionFactory implementation.
     */
    @Pointcut("execution(public  * org.springframework.data.redis.connection.RedisConnectionFactory.getConnection(..))")
    private void getConnectionAspect() {
    }

    @Pointcut("execution(public * org.springframework.data.redis.connection.RedisConnectionFactory.getClusterConnection(..))")
    private void getClusterConnectionAspect() {
    }

    @Pointcut("execution(public * org.springframework.data.redis.connection.RedisConnectionFactory.getSentinelConnection(..))")
    public void getSentinelConnectionAspect() {
    }

    @Around("getConnectionAspect()")
    public Object wrapRedisConnection(ProceedingJoinPoint pjp) throws Throwable {
        // Runs outside the try, so an exception from the factory itself reaches the caller
        // unchanged.
        RedisConnection connection = (RedisConnection) pjp.proceed();
        try {
            // Connections from other drivers pass through untouched.
            if (connection instanceof JedisConnection) {
                JedisConnection jedisConnection = (JedisConnection) connection;
                Jedis jedis = jedisConnection.getJedis();
                ProxyFactoryBean factory = new ProxyFactoryBean();
                // Builds a subclass proxy instead of an interface proxy, so it can be stored in a
                // field typed as the Jedis class.
                factory.setProxyTargetClass(true);
                factory.addAdvice(new JedisCommonInterceptor(tracing));
                factory.setTarget(jedis);

                Object object = factory.getObject();

                // swap the connection's client for the tracing proxy
                Field field = jedisConnection.getClass().getDeclaredField("jedis");
                // getDeclaredField on getClass() only finds fields declared by the runtime class
                // itself. If the connection is a subclass, it throws and the catch below leaves
                // the connection unwrapped.
                field.setAccessible(true);
                field.set(jedisConnection, object);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage());
            }
        }
        return connection;
    }

    @Around("getClusterConnectionAspect()")
    public Object wrapClusterConnection(ProceedingJoinPoint pjp) throws Throwable {
        // Same pattern as wrapRedisConnection, but the target is the JedisCluster held in the
        // connection's "cluster" field.
        RedisClusterConnection redisClusterConnection = (RedisClusterConnection) pjp.proceed();
        try {
            if (redisClusterConnection instanceof JedisClusterConnection) {
                JedisClusterConnection jedisClusterConnection = (JedisClusterConnection) redisClusterConnection;



                // The current JedisCluster is read through this field and then used as the proxy
                // target, so the field must be read before it is overwritten.
                Field cluster = jedisClusterConnection.getClass().getDeclaredField("cluster");
                cluster.setAccessible(true);
                JedisCluster jedisCluster = (JedisCluster) cluster.get(jedisClusterConnection);

                ProxyFactoryBean factory = new ProxyFactoryBean();
                factory.setProxyTargetClass(true);
                factory.addAdvice(new JedisCommonInterceptor(tracing));
                factory.setTarget(jedisCluster);

                Object object = factory.getObject();

                // Puts the proxy into the same field, so cluster commands run through the
                // connection now produce spans.
                cluster.set(jedisClusterConnection, object);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage());
            }
        }
        return redisClusterConnection;
    }

    @Around("getSentinelConnectionAspect()")
    public Object wrapSentinelConnection(ProceedingJoinPoint pjp) throws Throwable {
        // Same pattern for sentinel connections: the Jedis held in the private "jedis" field is
        // read, wrapped, and written back.
        RedisSentinelConnection sentinelConnection = (RedisSentinelConnection) pjp.proceed();
        try {
            if (sentinelConnection instanceof JedisSentinelConnection) {
                JedisSentinelConnection jedisSentinelConnection = (JedisSentinelConnection) sentinelConnection;
                Field field = jedisSentinelConnection.getClass().getDeclaredField("jedis");
                field.setAccessible(true);
                Jedis jedis = (Jedis) field.get(jedisSentinelConnection);
                ProxyFactoryBean factory = new ProxyFactoryBean();
                factory.setProxyTargetClass(true);
                factory.addAdvice(new JedisCommonInterceptor(tracing));
                factory.setTarget(jedis);

                Object object = factory.getObject();

                field.set(jedisSentinelConnection, object);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage());
            }
        }
        return sentinelConnection;
    }

}
