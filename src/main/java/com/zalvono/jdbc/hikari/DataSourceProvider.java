/*
 * Builds a pooled Hikari DataSource from application configuration for Guice injection. get first
 * picks the driver from the URL and records the engine in CurrentDatabaseEngine. It then attaches
 * metrics and health checks, applies timeout and pool settings, and opens the pool. For MySQL it
 * checks once per JVM that the server character set and collation start with utf8mb4. That result
 * is held in static state shared by every instance, so an enforced failure makes each later get
 * return null. Startup errors are logged only the first time and are always rethrown.
 */
package com.zalvono.jdbc.hikari;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.jdbc.CurrentDatabaseEngine;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice provider for the DataSource.
 *
 */
public class DataSourceProvider implements Provider<DataSource> {

  private static final Logger logger = LoggerFactory.getLogger(DataSourceProvider.class);

  /**
   * Static, so one outcome covers every provider instance; only validateCharacterEncoding moves it
   * away from Unknown.
   */
  private static EncodingValidationState validationState = EncodingValidationState.Unknown;

  /**
   * Set after the first logged initialization error, so later failures are rethrown without
   * logging.
   */
  private static volatile boolean errorLogged = false;

  private final ZalvonoConfiguration configuration;

  private final HealthCheckRegistry healthCheckRegistry;

  private final MetricRegistry metricRegistry;

  @Inject
  public DataSourceProvider(ZalvonoConfiguration configuration, HealthCheckRegistry healthCheckRegistry, MetricRegistry metricRegistry) {
    this.configuration = configuration;
    this.healthCheckRegistry = healthCheckRegistry;
    this.metricRegistry = metricRegistry;
  }

  @Override
  public DataSource get() {
    // After an enforced encoding failure, callers get null here before any pool is built, not an
    // exception.
    if (validationState == EncodingValidationState.Failed) {
      return null;
    }

    HikariConfig config = new HikariConfig();
    // Must run before the engine check below, because this call is what assigns
    // CurrentDatabaseEngine.current.
    configureConnection(config);
    configureMetrics(config);
    configureDefaultsAndOverrides(config);

    try {
      HikariDataSource dataSource = new HikariDataSource(config);

      // The character encoding is only validated for MySQL.
      if (CurrentDatabaseEngine.current == CurrentDatabaseEngine.DatabaseEngine.mysql) {
        validateCharacterEncoding(dataSource);
      }

      return dataSource;
    } catch (Exception e) {
      if (!errorLogged) {
        // When a cause exists, only the cause is logged, so the wrapping exception's own message
        // is not shown.
        if (e.getCause() != null) {
          logger.error("Error caught initializing hikari. Cause: ", e.getCause());
        } else {
          logger.error("Error caught initializing hikari", e);
        }

        // Log the error only once.
        errorLogged = true;
      }

      throw e;
    }
  }

  protected void configureDefaultsAndOverrides(HikariConfig config) {
    StringBuilder errors = new StringBuilder();
    // The defaults are 2000 ms to connect, 120000 ms idle and 240000 ms lifetime, and each is
    // replaced by a positive configured value.
    setOverrideConfigOrDefault("database.connection-timeout", "connectionTimeout", TimeUnit.SECONDS.toMillis(2), errors, config::setConnectionTimeout);
    setOverrideConfigOrDefault("database.idle-timeout", "idleTimeout", TimeUnit.MINUTES.toMillis(2), errors, config::setIdleTimeout);
    setOverrideConfigOrDefault("database.max-lifetime", "maxLifetime", TimeUnit.MINUTES.toMillis(4), errors, config::setMaxLifetime);
    // Pool sizing has no default of its own here: without a positive setting, Hikari's current
    // value stays, and it is read only for the log line.
    setOverrideConfig("database.minimum-idle", "minimumIdle", config.getMinimumIdle(), errors, config::setMinimumIdle);
    setOverrideConfig("database.maximum-pool-size", "maximumPoolSize", config.getMaximumPoolSize(), errors, config::setMaximumPoolSize);

    // Lookup problems go into the same error buffer, and a missing value falls back to read
    // committed.
    String transactionIsolation = configuration.getStringProperty("database.transaction-isolation", false, errors);
    transactionIsolation = transactionIsolation != null ? transactionIsolation : "TRANSACTION_READ_COMMITTED";

    // All collected problems are reported together, and by this point the timeouts have already
    // been applied to config.
    if (errors.length() > 0) {
      throw new RuntimeException("Invalid database configuration\n" + errors.toString());
    }

    config.setTransactionIsolation(transactionIsolation);

    // Match the validation timeout to the connection timeout.
    config.setValidationTimeout(config.getConnectionTimeout());
  }

  protected void configureMetrics(HikariConfig config) {
    Properties healthCheckProperties = new Properties();
    // The helper below sets the same key again, so the final value is the configured string, or
    // else 250.
    healthCheckProperties.setProperty("expected99thPercentileMs", "250");
    // This overload gives the lookup a throwaway error buffer, so anything it records is discarded
    // and cannot fail startup.
    setOverrideConfigOrDefault("database.connection-healthcheck-99percent-ms", "expected99thPercentileMs", "250", healthCheckProperties::setProperty);
    config.setHealthCheckProperties(healthCheckProperties);
    config.setMetricRegistry(metricRegistry);
    config.setHealthCheckRegistry(healthCheckRegistry);
  }

  private void configureConnection(HikariConfig config) {
    String databaseURL = configuration.databaseURL();
    // Any URL that does not start with jdbc:mysql is treated as PostgreSQL, both for the driver
    // and for the recorded engine.
    if (databaseURL.startsWith("jdbc:mysql")) {
      config.setDriverClassName("com.mysql.cj.jdbc.Driver");
      CurrentDatabaseEngine.current = CurrentDatabaseEngine.DatabaseEngine.mysql;
      logger.info("Connecting to MySQL database at [{}]", databaseURL);
    } else {
      config.setDriverClassName("org.postgresql.Driver");
      CurrentDatabaseEngine.current = CurrentDatabaseEngine.DatabaseEngine.postgresql;
      logger.info("Connecting to PostgreSQL database at [{}]", databaseURL);
    }

    config.setJdbcUrl(databaseURL);
    config.setUsername(configuration.databaseUsername());
    config.setPassword(configuration.databasePassword());
  }

  private void setOverrideConfig(String configurationProperty, String hikariProperty, int defaultValue, StringBuilder errors, Consumer<Integer> consumer) {
    // -1 is the fallback when the property is unset, and zero or negative values are ignored too;
    // e.g. 20 calls the setter, while 0 leaves config untouched.
    int actualValue = configuration.getIntProperty(configurationProperty, -1, errors);
    if (actualValue > 0) {
      logger.info("  Override [" + hikariProperty + "] default [" + defaultValue + "] with [" + actualValue + "]");
      consumer.accept(actualValue);
    }
  }

  private void setOverrideConfigOrDefault(String configurationProperty, String hikariProperty, long defaultValue, StringBuilder errors, Consumer<Long> consumer) {
    // The value is read as an int and widened, so overrides are limited to int range; e.g. 5000
    // sets 5000 ms, while an unset value (-1) or 0 applies the default.
    long overRideValue = configuration.getIntProperty(configurationProperty, -1, errors);
    if (overRideValue > 0) {
      logger.info("  Override [" + hikariProperty + "] default [" + defaultValue + "] with [" + overRideValue + "]");
      consumer.accept(overRideValue);
    } else {
      consumer.accept(defaultValue);
    }
  }

  private void setOverrideConfigOrDefault(String configurationProperty, String hikariProperty, String defaultValue, BiConsumer<String, String> consumer) {
    // Any non-null string counts as an override and is passed on unchecked.
    String overRideValue = configuration.getStringProperty(configurationProperty, false, new StringBuilder());
    if (overRideValue != null) {
      logger.info("  Override [" + hikariProperty + "] default [" + defaultValue + "] with [" + overRideValue + "]");
      consumer.accept(hikariProperty, overRideValue);
    } else {
      consumer.accept(hikariProperty, defaultValue);
    }
  }

  private void validateCharacterEncoding(HikariDataSource dataSource) {
    // Bail if we've validated the encoding already.
    if (validationState != EncodingValidationState.Unknown) {
      return;
    }

    // Runs once per JVM unless an SQLException occurs or an unenforced check fails, which leave the
    // state Unknown for the next get().
    try (Connection connection = dataSource.getConnection();
         Statement statement = connection.createStatement()) {

      // Mismatches from both variables are gathered before deciding, so a single message lists all
      // of them.
      List<String> errors = new ArrayList<>();
      for (String variable : Arrays.asList("character_set_server", "collation_server")) {
        String query = String.format("SHOW VARIABLES LIKE '%s'", variable);
        ResultSet resultSet = statement.executeQuery(query);
        //noinspection ResultOfMethodCallIgnored
        resultSet.next();
        // Called after next, isLast returns false for several rows and also for no rows, so both
        // throw. ProvisionException is unchecked, so it escapes the SQLException catch and leaves
        // the state Unknown.
        if (!resultSet.isLast()) {
          throw new ProvisionException("Only a single row was expected from the query [" + query + "].");
        }

        String characterSet = resultSet.getString("Value");
        // This is a prefix match, so e.g. utf8mb4_unicode_ci passes, while utf8 or a null value is
        // recorded as an error.
        if (characterSet == null || !characterSet.startsWith("utf8mb4")) {
          errors.add("Expected [" + variable + "] to start with or be equal to [utf8mb4] but found [" + characterSet + "]");
        }
      }

      if (errors.isEmpty()) {
        validationState = EncodingValidationState.Ok;
      } else {
        // Enforcement is off unless database.mysql.enforce-utf8mb4 is set to true.
        if (configuration.getBooleanProperty("database.mysql.enforce-utf8mb4", false, new StringBuilder())) {
          // Only an enforced failure makes later get() calls return null.
          validationState = EncodingValidationState.Failed;
          try {
            // Clean up the DataSource as this failure is being thrown.
            new DataSourceCloser(dataSource).close();
            // The surrounding try catches only IOException, so this exception reaches get, which
            // logs it and rethrows it.
            throw new ProvisionException("\nEnforcing utf8mb4 character encoding. Review the following messages:\n" +
                "\n Errors that caused startup to fail:\n  " + String.join("\n  ", errors) + "\n\n");
          } catch (IOException ignored) {
          }
        } else {
          logger.info("\nEnforcement disabled. Be advised that MySQL is not configured to fully support 4 byte UTF-8 encoding. Review the following messages:\n" +
              "\n  " + String.join("\n  ", errors) + "\n");
        }
      }
    } catch (SQLException e) {
      // An SQL failure is only logged, and get still returns the data source it built.
      logger.error("Failed to verify character set on client connection.", e);
    }
  }

  private enum EncodingValidationState {
    Unknown, Failed, Ok
  }
}
