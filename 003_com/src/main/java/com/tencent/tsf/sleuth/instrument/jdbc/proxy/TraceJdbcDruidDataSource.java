/*
 * Druid pool subclass that hands out connections from a wrapped DruidDataSource. Each connection
 * is wrapped in a TraceJdbcDruidPooledConnection carrying the Tracing instance. The subclass's own
 * pool never serves connections: both getConnection calls go to the wrapped pool. close shuts the
 * wrapped pool first, then this instance.
 */
package com.tencent.tsf.sleuth.instrument.jdbc.proxy;

import brave.Tracing;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;

import java.sql.SQLException;

public class TraceJdbcDruidDataSource extends DruidDataSource {
    private DruidDataSource dataSource;
    private final Tracing tracing;

    public TraceJdbcDruidDataSource(DruidDataSource dataSource, Tracing tracing) {
        this.dataSource = dataSource;
        this.tracing = tracing;
    }

    @Override
    public void close() {
        dataSource.close();
        super.close();
    }

    @Override
    public DruidPooledConnection getConnection() throws SQLException {
        return new TraceJdbcDruidPooledConnection(dataSource.getConnection(), tracing);
    }

    @Override
    public DruidPooledConnection getConnection(String username, String password) throws SQLException {
        // The wrapped pool's result is cast to DruidPooledConnection so it can be passed to the
        // tracing wrapper.
        return new TraceJdbcDruidPooledConnection((DruidPooledConnection) ((dataSource.getConnection(username, password))), tracing);
    }
}
