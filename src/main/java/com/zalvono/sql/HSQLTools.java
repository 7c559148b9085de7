package com.zalvono.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * HSQL tools for unit tests.
 */
public class HSQLTools {
  public static Connection getConnection(String dbName) throws SQLException {
    // Register JDBC Driver For HSQL
    try {
      // Loading the class registers the HSQLDB driver with DriverManager.
      Class.forName("org.hsqldb.jdbcDriver");
    } catch (Exception e) {
      throw new SQLException("ERROR: failed to load HSQLDB JDBC driver.");
    }

    // Return an in-memory HSQL connection
    return DriverManager.getConnection("jdbc:hsqldb:mem:" + dbName, "sa", "");
  }
}
