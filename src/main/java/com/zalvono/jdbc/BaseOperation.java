package com.zalvono.jdbc;

import com.zalvono.sql.UUIDTools;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Collects the values to bind to a prepared statement, in placeholder order.
 */
public abstract class BaseOperation<T extends BaseOperation<T>> {
  /**
   * When true, values are stored the way WhereBuilder queries for them: a UUID as 16 bytes on
   * MySQL and a ZonedDateTime as epoch milliseconds.
   */
  private final boolean convertToStoredForm;

  private final List<Object> values = new ArrayList<>();

  protected BaseOperation(boolean convertToStoredForm) {
    this.convertToStoredForm = convertToStoredForm;
  }

  @SuppressWarnings("unchecked")
  public T add(Object value) {
    if (convertToStoredForm && value instanceof UUID && CurrentDatabaseEngine.current == CurrentDatabaseEngine.DatabaseEngine.mysql) {
      value = UUIDTools.toByteArray((UUID) value);
    } else if (convertToStoredForm && value instanceof ZonedDateTime) {
      value = ((ZonedDateTime) value).toInstant().toEpochMilli();
    }

    values.add(value);
    return (T) this;
  }

  public void reset() {
    values.clear();
  }

  protected void setParams(PreparedStatement ps) throws SQLException {
    for (int i = 0; i < values.size(); i++) {
      ps.setObject(i + 1, values.get(i));
    }
  }

  protected void close(PreparedStatement ps) {
    if (ps == null) {
      return;
    }

    try {
      ps.close();
    } catch (SQLException ignored) {
    }
  }
}
