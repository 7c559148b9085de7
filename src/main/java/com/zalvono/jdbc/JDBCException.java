package com.zalvono.jdbc;

/**
 * Unchecked wrapper for database failures. The cause, usually an SQLException, is kept.
 */
public class JDBCException extends RuntimeException {
  public JDBCException() {
  }

  public JDBCException(String message) {
    super(message);
  }

  public JDBCException(String message, Throwable cause) {
    super(message, cause);
  }

  public JDBCException(Throwable cause) {
    super(cause);
  }
}
