/*
 * Static helpers that read one column from a ResultSet, by index or by label, and wrap any
 * SQLException in JDBCException. JDBCException must be unchecked, since these methods declare no
 * checked exceptions. The typed readers call wasNull after the primitive read, because getInt,
 * getShort and getLong return 0 for SQL NULL; this is how a real 0 is told apart from NULL, which
 * comes back as a null boxed value. UUID reads accept either a UUID object from the driver or raw
 * bytes, which are decoded by UUIDTools.
 */
package com.zalvono.jdbc;

import com.zalvono.sql.UUIDTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * Simple tooling for simplifying JDBC work
 *
 */
public class JDBCTools {
  public static <T> T get(ResultSet rs, int column) {
    try {
      // The cast is unchecked, so because of erasure a wrong T fails with ClassCastException at
      // the caller's assignment, not here.
      return (T) rs.getObject(column);
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static <T> T get(ResultSet rs, String column) {
    try {
      return (T) rs.getObject(column);
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static <T extends Enum<T>> T getEnumByOrdinal(ResultSet rs, T[] values, String columnName) throws JDBCException {
    try {
      // The column holds the enum ordinal; e.g. 2 with values {A,B,C} yields C, and an index
      // outside the array throws ArrayIndexOutOfBoundsException, which is not wrapped.
      int index = rs.getInt(columnName);
      if (rs.wasNull()) {
        return null;
      }

      return values[index];
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static ZonedDateTime getInstant(ResultSet rs, String columnName) {
    try {
      long instant = rs.getLong(columnName);
      if (rs.wasNull()) {
        return null;
      }

      // The column is read as epoch milliseconds and always placed at the UTC offset; e.g. 1000
      // becomes one second after the epoch, in UTC.
      return ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant), ZoneOffset.UTC);
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static ZonedDateTime getInstant(ResultSet rs, int column) {
    try {
      long instant = rs.getLong(column);
      if (rs.wasNull()) {
        return null;
      }

      return ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant), ZoneOffset.UTC);
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static Integer getInteger(ResultSet rs, int column) {
    try {
      int i = rs.getInt(column);
      if (rs.wasNull()) {
        return null;
      }

      return i;
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static Integer getInteger(ResultSet rs, String column) {
    try {
      int i = rs.getInt(column);
      if (rs.wasNull()) {
        return null;
      }

      return i;
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static Short getShort(ResultSet rs, int column) {
    try {
      short s = rs.getShort(column);
      if (rs.wasNull()) {
        return null;
      }

      return s;
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static Short getShort(ResultSet rs, String column) {
    try {
      short s = rs.getShort(column);
      if (rs.wasNull()) {
        return null;
      }

      return s;
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static UUID getUUID(ResultSet rs, int column) {
    try {
      Object o = rs.getObject(column);
      // wasNull is checked here as well, and toUUID repeats the null test for the same case.
      if (rs.wasNull()) {
        return null;
      }

      return toUUID(o);
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static UUID getUUID(ResultSet rs, String column) {
    try {
      Object o = rs.getObject(column);
      if (rs.wasNull()) {
        return null;
      }

      return toUUID(o);
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  private static UUID toUUID(Object o) {
    if (o == null) {
      return null;
    }

    if (o instanceof UUID) {
      return (UUID) o;
    }

    // Any value that is neither null nor a UUID must be a byte array, otherwise this cast throws
    // ClassCastException.
    return UUIDTools.fromByteArray((byte[]) o);
  }
}
