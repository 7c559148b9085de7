/*
 * Tests DataSourceProvider against live PostgreSQL and MariaDB servers. It checks that the
 * provider builds a working HikariCP pool and sets CurrentDatabaseEngine.current from the URL. It
 * also checks that property overrides or the provider's defaults are applied, and that metrics and
 * health checks are registered. Further cases cover tolerating a latin1 server when encoding
 * enforcement is off, and gathering every bad property into one exception message. Each pool is
 * opened in try-with-resources, so it is closed before the next one is built.
 */
package com.zalvono.jdbc.hikari;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.zalvono.TestDatabases;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.jdbc.CurrentDatabaseEngine;
import com.zalvono.jdbc.CurrentDatabaseEngine.DatabaseEngine;
import com.zaxxer.hikari.HikariDataSource;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class DataSourceProviderTest {
  @Test
  void postgresqlPoolTakesOverridesDefaultsAndRegistries() throws SQLException {
    Properties properties = TestDatabases.postgresql();
    properties.setProperty("database.maximum-pool-size", "3");
    properties.setProperty("database.connection-timeout", "5000");
    MetricRegistry metrics = new MetricRegistry();
    HealthCheckRegistry healthChecks = new HealthCheckRegistry();
    try (HikariDataSource dataSource = (HikariDataSource) new DataSourceProvider(new ZalvonoConfiguration(properties), healthChecks, metrics).get()) {
      assertEquals(DatabaseEngine.postgresql, CurrentDatabaseEngine.current);
      assertEquals(1, queryOne(dataSource, "SELECT 1"));
      assertEquals(3, dataSource.getMaximumPoolSize());
      assertEquals(5000, dataSource.getConnectionTimeout());
      assertEquals(5000, dataSource.getValidationTimeout());
      assertFalse(metrics.getNames().isEmpty());
      // Matched by suffix only, so any prefix the provider puts on the health check name is
      // accepted.
      assertTrue(healthChecks.getNames().stream().anyMatch(name -> name.endsWith("Connection99Percent")));
      assertTrue(healthChecks.runHealthChecks().values().stream().allMatch(result -> result.isHealthy()));
    }

    // A second pool without overrides pins the provider's defaults: 10 connections, a 2000 ms
    // connection timeout, a 120000 ms (2 min) idle timeout, a 240000 ms (4 min) max lifetime and
    // read-committed isolation.
    try (HikariDataSource dataSource = (HikariDataSource) provider(TestDatabases.postgresql()).get()) {
      assertEquals(10, dataSource.getMaximumPoolSize());
      assertEquals(2000, dataSource.getConnectionTimeout());
      assertEquals(120000, dataSource.getIdleTimeout());
      assertEquals(240000, dataSource.getMaxLifetime());
      assertEquals("TRANSACTION_READ_COMMITTED", dataSource.getTransactionIsolation());
    }
  }

  @Test
  void mariadbPoolPassesTheEncodingCheck() throws SQLException {
    // Without enforcement a latin1 server is only logged, and every get() still gives a pool.
    Properties latin1 = TestDatabases.mariadb();
    // The sessionVariables URL parameter makes the MariaDB session report character_set_server as
    // latin1, which is what the provider's encoding check reads.
    latin1.setProperty("database.url", latin1.getProperty("database.url") + "?sessionVariables=character_set_server=latin1");
    // Built twice because the encoding check keeps static state; the second get() must still
    // return a pool after latin1 has been seen.
    for (int i = 0; i < 2; i++) {
      try (HikariDataSource dataSource = (HikariDataSource) provider(latin1).get()) {
        assertNotNull(dataSource);
      }
    }
    try (HikariDataSource dataSource = (HikariDataSource) provider(TestDatabases.mariadb()).get()) {
      assertNotNull(dataSource);
      // The mariadb URL uses the jdbc:mysql scheme, so the recorded engine is mysql.
      assertEquals(DatabaseEngine.mysql, CurrentDatabaseEngine.current);
      assertEquals(1, queryOne(dataSource, "SELECT 1"));
    }
  }

  @Test
  void invalidPropertiesAreReportedTogether() {
    Properties properties = TestDatabases.postgresql();
    properties.setProperty("database.connection-timeout", "soon");
    properties.setProperty("database.maximum-pool-size", "many");
    // Both bad values are set together, and the message must name each one, showing that errors
    // are collected rather than the first one stopping the read.
    RuntimeException e = assertThrows(RuntimeException.class, () -> provider(properties).get());
    assertTrue(e.getMessage().startsWith("Invalid database configuration"));
    assertTrue(e.getMessage().contains("database.connection-timeout"), e.getMessage());
    assertTrue(e.getMessage().contains("database.maximum-pool-size"), e.getMessage());
  }

  /**
   * Package-private so EnforcedEncodingTest can build providers the same way, each with fresh
   * registries.
   */
  static DataSourceProvider provider(Properties properties) {
    return new DataSourceProvider(new ZalvonoConfiguration(properties), new HealthCheckRegistry(), new MetricRegistry());
  }

  private static int queryOne(HikariDataSource dataSource, String sql) throws SQLException {
    // Asserts that the query returns at least one row and gives its first column as an int.
    try (Connection c = dataSource.getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
      assertTrue(rs.next());
      return rs.getInt(1);
    }
  }
}
