/*
 * Hikari pool subclass that serves every connection from a wrapped HikariDataSource, each one
 * wrapped in a TraceJdbcConnection with the Tracing instance. Its own inherited pool is not used
 * for connections. close shuts this instance first and the wrapped pool second.
 */
package com.tencent.tsf.sleuth.instrument.jdbc.proxy;

import brave.Tracing;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

public class TraceJdbcHikariDataSource extends HikariDataSource {

    private HikariDataSource dataSource;
    private final Tracing tracing;

    public TraceJdbcHikariDataSource(HikariDataSource dataSource, Tracing tracing) {
        this.dataSource = dataSource;
        this.tracing = tracing;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return new TraceJdbcConnection(dataSource.getConnection(), tracing);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return new TraceJdbcConnection(dataSource.getConnection(username, password), tracing);
    }

    @Override
    public void close() {
        super.close();
        dataSource.close();
    }
}
