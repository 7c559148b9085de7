/*
 * Three plain constants, MySQL, PostgreSQL and Unknown, with no fields or methods.
 */
package com.zalvono.db;

public enum DatabaseType {
  MySQL, PostgreSQL, Unknown
}
