/*
 * A single public static field records the database engine; it is null until DataSourceProvider
 * assigns it.
 */
package com.zalvono.jdbc;

public class CurrentDatabaseEngine {
  public static DatabaseEngine current;

  public enum DatabaseEngine {
    mysql, postgresql
  }
}
