/*
 * An AspectJ around advice opens a client span for each MongoTemplate method execution the
 * pointcut matches, tags it, and resolves the remote address from the Spring Boot Mongo properties
 * on every call. It then runs the method with the span in scope. The span is finished in every
 * outcome, and a thrown Throwable marks it as an error and is rethrown as is.
 */
package com.tencent.tsf.sleuth.instrument.mongodb;

import brave.Span;
import brave.Tracer;

import com.mongodb.ConnectionString;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.cloud.sleuth.internal.SpanNameUtil;

/**
 * Each public MongoTemplate call made from outside the template runs inside a CLIENT span named
 * after the method, for example "mongodb.find-one", tagged with the database and the MongoDB host
 * and port of the Spring Boot Mongo settings.
 */
@Aspect
public class TraceMongoTemplate {

    private static final String PREFIX = "mongodb.";

    private final Tracer tracer;

    private final MongoProperties mongoProperties;

    public TraceMongoTemplate(Tracer tracer, MongoProperties mongoProperties) {
        this.tracer = tracer;
        this.mongoProperties = mongoProperties;
    }

    @Around("execution(public * org.springframework.data.mongodb.core.MongoTemplate.*(..))")
    public Object traceMongoTemplate(ProceedingJoinPoint pjp) throws Throwable {
        // Set only in the catch, so the finally block adds the success tag without overwriting the
        // error tag.
        boolean hasException = false;
        String spanName = PREFIX + SpanNameUtil.toLowerHyphen(pjp.getSignature().getName());
        Span span = tracer.nextSpan().name(spanName);
        span.kind(Span.Kind.CLIENT);
        span.tag("level", "MongoDB");
        span.tag("method", spanName);
        span.tag("localComponent", "ms");
        span.tag("remoteComponent", "mongodb");
        span.remoteServiceName("MongoDB");
        // host and port as the settings give them: spring.data.mongodb.host/port, else the URI
        String host = mongoProperties.getHost();
        int port = mongoProperties.getPort() == null ? MongoProperties.DEFAULT_PORT : mongoProperties.getPort();
        ConnectionString uri = new ConnectionString(mongoProperties.determineUri());
        // An explicit host wins; otherwise the first host of the URI is split, so "db1:27018"
        // gives host "db1" and port 27018, and a host without a colon falls back to
        // MongoProperties.DEFAULT_PORT.
        if (host == null) {
            String[] hostAndPort = uri.getHosts().get(0).split(":");
            host = hostAndPort[0];
            port = hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : MongoProperties.DEFAULT_PORT;
        }
        if ("localhost".equals(host)) {
            host = "127.0.0.1";
        }
        span.remoteIpAndPort(host, port);
        // The configured database name is preferred; when it is null, the URI's database goes
        // through String.valueOf, so a URI naming no database gives the tag "null".
        span.tag("remoteInterface", mongoProperties.getDatabase() != null ? mongoProperties.getDatabase() : String.valueOf(uri.getDatabase()));
        try (Tracer.SpanInScope ws = tracer.withSpanInScope(span.start())) {
            return pjp.proceed();
        } catch (Throwable e) {
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(e);
            throw e;
        } finally {
            if (!hasException) {
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }
}
