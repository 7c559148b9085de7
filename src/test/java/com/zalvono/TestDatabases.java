package com.zalvono;

import java.util.Properties;

/**
 * Settings for the PostgreSQL and MariaDB servers that the tests use. The URLs come from the
 * system properties or environment variables POSTGRES_URL and MARIADB_URL, else localhost.
 */
public class TestDatabases {
  public static Properties postgresql() {
    return properties("POSTGRES_URL", "jdbc:postgresql://localhost:5432/test", "postgres");
  }

  public static Properties mariadb() {
    return properties("MARIADB_URL", "jdbc:mysql://localhost:3306/test", "root");
  }

  private static Properties properties(String name, String defaultURL, String username) {
    String url = System.getProperty(name, System.getenv().getOrDefault(name, defaultURL));
    Properties properties = new Properties();
    properties.setProperty("database.url", url);
    properties.setProperty("database.username", username);
    properties.setProperty("database.password", "");
    return properties;
  }
}
