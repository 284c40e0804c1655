/*
 * Dynamic-proxy handler that wraps each execute, executeUpdate, executeQuery or executeBatch call
 * on a plain Statement in a Brave span named "jdbc". It parses the connection URL with
 * JdbcUtils.UrlParser, and for MySQL replaces host, port and database with values read from the
 * unwrapped driver connection. The span's remote service, endpoint and tags are built from these
 * values, and the SQL is taken from the call's first argument. Success or error is read from the
 * thread's TsfTracingContext client exception, which is cleared once the call ends. Other methods,
 * and traced calls that hit one of three listed exception types, go straight to the delegate.
 */
package com.tencent.tsf.sleuth.instrument.jdbc.proxy;

import brave.Span;
import brave.Tracing;

import com.mysql.cj.jdbc.JdbcConnection;
import com.mysql.jdbc.MySQLConnection;
import com.tencent.tsf.sleuth.context.TsfTracingContext;
import com.tencent.tsf.sleuth.context.TsfTracingContextHolder;
import com.tencent.tsf.sleuth.instrument.jdbc.exception.InvalidParameterException;
import com.tencent.tsf.sleuth.instrument.jdbc.util.JdbcUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceStatementProxyHandler implements InvocationHandler {

    private static Logger logger = LoggerFactory.getLogger(TraceStatementProxyHandler.class);
    private Statement delegate;
    private final Tracing tracing;
    private static final String MICROSERVICE_COMPONENT = "ms";
    /**
     * Calls whose name is not in this list skip tracing and are forwarded unchanged at the end of
     * invoke.
     */
    private static final List methodList = Arrays.asList("execute", "executeUpdate", "executeQuery", "executeBatch");

    public TraceStatementProxyHandler(Statement statement, Tracing tracing){
        this.delegate = statement;
        this.tracing = tracing;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        if(methodList.contains(methodName)) {
            try {
                /* 1. 获取jdbc被调用的信息 使用MetaData获得URL，URL里面包含jdbc信息(需求点&使用注意事项) */
                Map<String, Object> jdbcUrl = JdbcUtils.UrlParser(delegate.getConnection().getMetaData().getURL());
                // The MySQL refinement applies only when the parsed schema equals "mysql"; for
                // other databases the parser's host, port and dbName are used as they are.
                if ("mysql".equals(jdbcUrl.get("schema"))) {
                    Connection connection = delegate.getConnection();
                    // The class of the driver registered for the URL selects the connection
                    // interface to unwrap; a driver matching neither class name leaves the parsed
                    // values in place.
                    String driver = DriverManager.getDriver(connection.getMetaData().getURL()).getClass().getName();
                    if ("com.mysql.cj.jdbc.Driver".equals(driver)) {
                        JdbcConnection jdbcConnection = delegate.getConnection().unwrap(com.mysql.cj.jdbc.JdbcConnection.class);
                        // "db.local:3306" yields host "db.local" and port "3306"; a value without
                        // a colon updates only the host.
                        String[] hostPortPair = jdbcConnection.getHostPortPair().split(":");
                        if (hostPortPair.length > 0) {
                            jdbcUrl.put("host", hostPortPair[0]);
                        }
                        if (hostPortPair.length > 1) {
                            jdbcUrl.put("port", hostPortPair[1]);
                        }
                        // The newer driver reports the database directly, while the older branch
                        // below falls back to the catalog, or "jdbc" when the catalog is null.
                        jdbcUrl.put("dbName", jdbcConnection.getDatabase());
                    } else if ("com.mysql.jdbc.Driver".equals(driver)) {
                        MySQLConnection mySQLConnection = delegate.getConnection().unwrap(com.mysql.jdbc.MySQLConnection.class);
                        String[] hostPortPair = mySQLConnection.getHostPortPair().split(":");
                        if (hostPortPair.length > 0) {
                            jdbcUrl.put("host", hostPortPair[0]);
                        }
                        if (hostPortPair.length > 1) {
                            jdbcUrl.put("port", hostPortPair[1]);
                        }
                        jdbcUrl.put("dbName", (connection.getCatalog() == null) ? "jdbc" : connection.getCatalog());
                    }
                }
                /* 2. 埋cs点 */
                Span span = tracing.tracer().nextSpan();
                span.name("jdbc");     //设置jdbc span的名称
                logger.debug("Created Jdbc span " + span);     // jdbc的span创建后,下边马上开始调用jdbc;cs等于jdbc调用开始,cr代表jdbc结束
                span.annotate("cs");
                // For the example pair this gives "mysql[db.local:3306]"; a port that is not
                // numeric makes Integer.valueOf throw, and that exception is rethrown by the outer
                // catch.
                span.remoteServiceName(jdbcUrl.get("schema").toString() + "[" + jdbcUrl.get("host").toString() + ":" + jdbcUrl.get("port").toString() + "]");
                span.remoteIpAndPort(jdbcUrl.get("host").toString(), Integer.valueOf(jdbcUrl.get("port").toString()));
                span.tag("localComponent", MICROSERVICE_COMPONENT);
                span.tag("remoteComponent", jdbcUrl.get("schema").toString());
                span.tag("remoteInterface", jdbcUrl.get("dbName").toString());
                // executeBatch() 没有sql参数
                if (args != null && args.length > 0) {
                    // On Statement the SQL is the first argument of execute, executeUpdate and
                    // executeQuery; text over 64000 characters is cut to its first 64000.
                    span.tag("sql", ((String)args[0]).length() > 64000 ? ((String)args[0]).substring(0, 64000) : (String)args[0]);
                }
                try {
                    return method.invoke(delegate, args);
                }catch(InvocationTargetException ex) {
                    TsfTracingContext context = TsfTracingContextHolder.get();
                    context.setClientException(ex.getTargetException().getMessage());
                    span.tag("error", context.getException(zipkin2.Span.Kind.CLIENT));
                    throw ex.getTargetException();
                }finally {
                    // Runs after both normal return and failure: a non-blank client exception
                    // turns the status to "error", and resetting it to null stops a later call on
                    // the same thread from being marked as failed.
                    String status = "success";
                    TsfTracingContext context = TsfTracingContextHolder.get();
                    if (StringUtils.isNotBlank(context.getException(zipkin2.Span.Kind.CLIENT))) {
                        status = "error";
                    }
                    context.setClientException(null);
                    span.tag("resultStatus", status);
                    span.annotate("cr");
                    logger.debug("Closed Jdbc span " + span);
                }
            }catch(Exception ex) {
                // These types lead to a second, untraced call on the delegate. A SQLException from
                // the statement itself is already unwrapped by the inner catch, so it fails this
                // test and is rethrown.
                if(ex instanceof InvocationTargetException ||
                        ex instanceof InvalidParameterException ||
                        ex instanceof com.tencent.tsf.sleuth.instrument.jdbc.exception.UnsupportedOperationException){
                    logger.debug("Trace Statement Proxy Exception : {}, will not go through tracing", ex.getMessage());
                    try {
                        return method.invoke(delegate, args);
                    } catch (InvocationTargetException ite) {
                        throw ite.getTargetException();
                    }
                }
                throw ex;
            }
        }
        // Untraced calls still unwrap InvocationTargetException so callers see the delegate's own
        // exception type.
        try {
            return method.invoke(delegate, args);    //执行jdbc调用
        } catch (InvocationTargetException ite) {
            throw ite.getTargetException();
        }
    }
}
