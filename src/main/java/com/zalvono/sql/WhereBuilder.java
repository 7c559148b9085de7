/*
 * Builds a WHERE clause for a prepared statement and keeps its positional arguments in the same
 * order as the clauses. A null value skips both the clause and its argument, which keeps
 * placeholders and arguments aligned.
 */
package com.zalvono.sql;

import com.zalvono.jdbc.CurrentDatabaseEngine;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WhereBuilder {
  public List<Object> args = new ArrayList<>();

  public StringBuilder sb = new StringBuilder();

  public WhereBuilder append(String sql, Object value) {
    if (value == null) {
      return this;
    }

    if (sb.length() == 0) {
      // The leading space lets the result be appended straight after a table name.
      sb.append(" WHERE ");
    }

    // Anything beyond the leading " WHERE " means a prior clause exists
    if (sb.length() > 7) {
      sb.append(" AND ");
    }

    if (value instanceof UUID && CurrentDatabaseEngine.current == CurrentDatabaseEngine.DatabaseEngine.mysql) {
      args.add(UUIDTools.toByteArray((UUID) value));
    } else if (value instanceof ZonedDateTime) {
      // Epoch milliseconds, the same form that ZonedDateTimeTypeHandler writes.
      args.add(((ZonedDateTime) value).toInstant().toEpochMilli());
    } else {
      args.add(value);
    }

    sb.append(sql);
    return this;
  }

  public Object[] getArgs() {
    return args.toArray();
  }

  @Override
  public String toString() {
    return sb.toString();
  }
}
