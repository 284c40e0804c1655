/*
 * Integration test that starts the tracing application with a Druid and a Hikari data source bean,
 * and also wraps a separate Hikari pool by hand through JdbcHikariDataSourceBeanPostProcessor. It
 * checks that each ends up behind the expected tracing wrapper. It then runs one plain and one
 * prepared query on each and reads the span log for a "jdbc" client span per SQL text. A database
 * must be reachable at URL.
 */
package com.tencent.tsf.sleuth.instrument.jdbc;

import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.get;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.span;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.tag;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import brave.Tracing;

import com.alibaba.druid.pool.DruidDataSource;
import com.google.gson.JsonObject;
import com.tencent.tsf.sleuth.instrument.TracingTestApplication;
import com.tencent.tsf.sleuth.instrument.jdbc.proxy.TraceJdbcDataSource;
import com.tencent.tsf.sleuth.instrument.jdbc.proxy.TraceJdbcDruidDataSource;
import com.tencent.tsf.sleuth.instrument.jdbc.proxy.TraceJdbcHikariDataSource;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * JDBC calls through Druid, Hikari and any other data source give "jdbc" spans. Needs the MariaDB
 * that .ci/run starts: database tsf_test, user tsf (settings tsf.test.mysql.url/user/password).
 */
class JdbcTracingTest {

    static final String URL = System.getProperty("tsf.test.mysql.url", "jdbc:mysql://127.0.0.1:3306/tsf_test?useSSL=false");
    static final String USER = System.getProperty("tsf.test.mysql.user", "tsf");
    static final String PASSWORD = System.getProperty("tsf.test.mysql.password", "tsf");

    @Configuration
    static class DataSources {

        @Bean
        DruidDataSource druidDataSource() {
            DruidDataSource dataSource = new DruidDataSource();
            dataSource.setUrl(URL);
            dataSource.setUsername(USER);
            dataSource.setPassword(PASSWORD);
            return dataSource;
        }

        @Bean
        HikariDataSource hikariDataSource() {
            return hikari();
        }
    }

    /**
     * Shared by the bean and the test, which builds a second, separate pool from it so that pool
     * passes only through the Hikari post-processor.
     */
    static HikariDataSource hikari() {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(URL);
        dataSource.setUsername(USER);
        dataSource.setPassword(PASSWORD);
        return dataSource;
    }

    @Test
    void statementsAndPreparedStatementsGiveJdbcSpans() throws Exception {
        // Span timestamps are compared in microseconds, so milliseconds times 1000 gives a lower
        // bound that skips spans of earlier runs still in the log.
        long start = System.currentTimeMillis() * 1000;
        // The hand-made Hikari pool is a try resource, so it is closed along with the context.
        try (ConfigurableApplicationContext context = TracingTestApplication.run(DataSources.class);
             HikariDataSource hikari = hikari()) {
            // Druid on the class path: Druid pools get their own wrapper, any other data source the
            // generic one; the Hikari wrapper is the Hikari post-processor's, without Druid
            Map<String, DataSource> dataSources = Map.of(
                    "druid", context.getBean("druidDataSource", DataSource.class),
                    "any", context.getBean("hikariDataSource", DataSource.class),
                    "hikari", (DataSource) new JdbcHikariDataSourceBeanPostProcessor(context.getBean(Tracing.class))
                            .postProcessAfterInitialization(hikari, "dataSource"));
            assertThat(dataSources.get("druid")).isInstanceOf(TraceJdbcDruidDataSource.class);
            assertThat(dataSources.get("any")).isInstanceOf(TraceJdbcDataSource.class);
            assertThat(dataSources.get("hikari")).isInstanceOf(TraceJdbcHikariDataSource.class);

            // SQL told apart by data source: a statement, a prepared statement
            Map<String, String[]> sqls = Map.of("druid", new String[] {"SELECT 'druid'", "SELECT ? AS druid"},
                    "any", new String[] {"SELECT 'any'", "SELECT ? AS any_source"},
                    "hikari", new String[] {"SELECT 'hikari'", "SELECT ? AS hikari"});
            // Map.of has no fixed iteration order, so each data source is checked on its own.
            for (Map.Entry<String, DataSource> dataSource : dataSources.entrySet()) {
                String statementSql = sqls.get(dataSource.getKey())[0];
                String preparedSql = sqls.get(dataSource.getKey())[1];
                try (Connection connection = dataSource.getValue().getConnection();
                     Statement statement = connection.createStatement();
                     PreparedStatement prepared = connection.prepareStatement(preparedSql)) {
                    // Each ResultSet is closed at once; the queries only need to run for spans to
                    // be written.
                    statement.executeQuery(statementSql).close();
                    prepared.setString(1, "x");
                    prepared.executeQuery().close();
                    // the driver's own error reaches the caller, not the proxy's reflection wrapper
                    assertThatThrownBy(() -> statement.setMaxRows(-1)).isInstanceOf(SQLException.class);
                    assertThatThrownBy(() -> prepared.setString(99, "x")).isInstanceOf(SQLException.class);
                }
                // Each SQL text is unique to one data source, so a span found by its sql tag
                // belongs to that source's wrapper; span() waits up to 10 s and fails if none
                // appears.
                for (String sql : new String[] {statementSql, preparedSql}) {
                    JsonObject span = span(s -> "jdbc".equals(get(s, "name")) && sql.equals(tag(s, "sql"))
                            && s.get("timestamp").getAsLong() >= start);
                    assertThat(get(span, "kind")).isEqualTo("CLIENT");
                    assertThat(get(span.getAsJsonObject("remoteEndpoint"), "serviceName")).isEqualTo("mysql[127.0.0.1:3306]");
                    assertThat(tag(span, "remoteComponent")).isEqualTo("mysql");
                    assertThat(tag(span, "remoteInterface")).isEqualTo("tsf_test");
                    assertThat(tag(span, "resultStatus")).isEqualTo("success");
                }
            }
        }
    }
}
