/*
 * Adapts a HikariCP pool to Closeable, so code that closes Closeable resources can shut the pool
 * down; close simply delegates to the pool.
 */
package com.zalvono.jdbc.hikari;

import com.zaxxer.hikari.HikariDataSource;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes a HikariCP pool and its connections.
 */
public class DataSourceCloser implements Closeable {
  private final HikariDataSource dataSource;

  public DataSourceCloser(HikariDataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
  public void close() throws IOException {
    dataSource.close();
  }
}
