/*
 * Wraps a DataSource so that every connection it hands out, with or without credentials, is a
 * TraceJdbcConnection carrying the shared Tracing. Log writer, login timeout, parent logger and
 * wrapper queries go straight to the wrapped data source. The class keeps no state beyond its two
 * final references.
 */
package com.tencent.tsf.sleuth.instrument.jdbc.proxy;

import brave.Tracing;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Any DataSource whose connections are wrapped in TraceJdbcConnection; everything else is the
 * wrapped data source's.
 */
public class TraceJdbcDataSource implements DataSource {

    private final DataSource dataSource;
    private final Tracing tracing;

    public TraceJdbcDataSource(DataSource dataSource, Tracing tracing) {
        this.dataSource = dataSource;
        this.tracing = tracing;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The wrapped source's connection is obtained first, so if it throws SQLException, no
        // TraceJdbcConnection is built and the exception reaches the caller unchanged.
        return new TraceJdbcConnection(dataSource.getConnection(), tracing);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return new TraceJdbcConnection(dataSource.getConnection(username, password), tracing);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return dataSource.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        dataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        dataSource.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return dataSource.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return dataSource.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // unwrap and isWrapperFor are answered by the wrapped data source alone, so this wrapper's
        // own class is never matched here.
        return dataSource.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return dataSource.isWrapperFor(iface);
    }
}
