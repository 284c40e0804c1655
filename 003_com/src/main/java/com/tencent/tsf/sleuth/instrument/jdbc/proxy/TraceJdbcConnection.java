/*
 * Wraps a JDBC connection so that statement work is traced while everything else behaves as on the
 * wrapped connection. Each of the three createStatement overloads and the six prepareStatement
 * overloads hands the driver's statement to a JDK proxy. That proxy's handler holds the statement
 * and the shared Tracing. The three prepareCall overloads and the remaining methods pass straight
 * through. The wrapper keeps no state besides its two fields, so transactions, closing and
 * metadata all belong to the wrapped connection.
 */
package com.tencent.tsf.sleuth.instrument.jdbc.proxy;

import brave.Tracing;

import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection whose statements and prepared statements are traced (TraceStatementProxyHandler,
 * TracePreparedStatementProxyHandler); every other call goes to the wrapped connection.
 */
public class TraceJdbcConnection implements Connection {

    /**
     * Every call ends here, and closing this wrapper closes it.
     */
    private final Connection connection;
    /**
     * Given to each statement handler created through this connection.
     */
    private final Tracing tracing;

    public TraceJdbcConnection(Connection connection, Tracing tracing) {
        this.connection = connection;
        this.tracing = tracing;
    }

    /**
     * The proxy implements only Statement, so callers cannot cast it to a driver's statement
     * class; it is defined in this class's loader, which must see the Statement interface.
     */
    private Statement traceStatement(Statement statement) {
        return (Statement) Proxy.newProxyInstance(TraceJdbcConnection.class.getClassLoader(),
                new Class<?>[] {Statement.class}, new TraceStatementProxyHandler(statement, tracing));
    }

    /**
     * The SQL is passed alongside because a prepared statement's execute calls carry none, so the
     * handler can only learn it here; only PreparedStatement is implemented, not the driver's
     * subtype.
     */
    private PreparedStatement tracePreparedStatement(PreparedStatement preparedStatement, String sql) {
        return (PreparedStatement) Proxy.newProxyInstance(TraceJdbcConnection.class.getClassLoader(),
                new Class<?>[] {PreparedStatement.class}, new TracePreparedStatementProxyHandler(preparedStatement, tracing, sql));
    }

    @Override
    public Statement createStatement() throws SQLException {
        // No SQL is passed here, unlike the prepared case, since a plain statement receives its
        // SQL in each execute call.
        return traceStatement(connection.createStatement());
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // The same sql string goes to the driver and to the handler, so the handler holds exactly
        // the text that was prepared.
        return tracePreparedStatement(connection.prepareStatement(sql), sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        // Returned unwrapped: CallableStatement extends PreparedStatement, yet calls made through
        // it are not traced.
        return connection.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return connection.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Passed through; this wrapper has no autocommit state of its own to keep in step.
        connection.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return connection.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        // Transactions are untouched here; only statements made through this wrapper are traced,
        // so a commit or rollback makes no span in this class.
        connection.commit();
    }

    @Override
    public void rollback() throws SQLException {
        connection.rollback();
    }

    @Override
    public void close() throws SQLException {
        // Closes the wrapped connection; statement proxies already handed out keep pointing at
        // their driver statements.
        connection.close();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return connection.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        connection.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        connection.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return connection.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        connection.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return connection.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return connection.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        connection.clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        // Same wrapping as the no-argument form; the result set type and concurrency go to the
        // driver unchanged.
        return traceStatement(connection.createStatement(resultSetType, resultSetConcurrency));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        // Every prepareStatement overload wraps, so which one a framework calls does not change
        // whether it is traced.
        return tracePreparedStatement(connection.prepareStatement(sql, resultSetType, resultSetConcurrency), sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        // Not wrapped, like the other two prepareCall overloads.
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return connection.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        connection.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        connection.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return connection.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Savepoints are the wrapped connection's own objects and go back to it unchanged in
        // rollback and releaseSavepoint.
        return connection.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return connection.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        connection.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        connection.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // The holdability form is wrapped too, so every createStatement overload returns a proxy.
        return traceStatement(connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // The proxy is built only after the driver prepares, so a SQLException from preparing
        // reaches the caller before any handler exists.
        return tracePreparedStatement(connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        // The key options change only what the driver returns; the proxy is built the same way as
        // for the plain form.
        return tracePreparedStatement(connection.prepareStatement(sql, autoGeneratedKeys), sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return tracePreparedStatement(connection.prepareStatement(sql, columnIndexes), sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return tracePreparedStatement(connection.prepareStatement(sql, columnNames), sql);
    }

    @Override
    public Clob createClob() throws SQLException {
        return connection.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return connection.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return connection.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return connection.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // Checks the wrapped connection, so a pool validating this wrapper sees the driver's
        // answer.
        return connection.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // The driver's SQLClientInfoException passes through unchanged, as the interface declares.
        connection.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        connection.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return connection.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return connection.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return connection.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return connection.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        connection.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return connection.getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // Aborting is left wholly to the driver, which runs it on the given executor.
        connection.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        connection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return connection.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Answered by the wrapped connection, so an unwrapped object comes from the driver's side
        // and statements made from it bypass tracing.
        return connection.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Also answered by the wrapped connection alone, so this wrapper never reports itself.
        return connection.isWrapperFor(iface);
    }
}
