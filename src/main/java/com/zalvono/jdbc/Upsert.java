package com.zalvono.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Performs the upsert operation (update or insert).
 *
 */
public class Upsert extends BaseOperation<Upsert> {
  private Map<String, Object> keys = new HashMap<>();

  /**
   * The order lists fix column and placeholder order, which the HashMaps do not keep. A name given
   * twice appears twice, and both placeholders bind the map's last value.
   */
  private List<String> keysOrder = new ArrayList<>();

  private List<String> mutableOrder = new ArrayList<>();

  private Map<String, Object> mutables = new HashMap<>();

  private Map<String, Object> onlyInsert = new HashMap<>();

  private List<String> onlyInsertOrder = new ArrayList<>();

  private String table;

  public Upsert(String name) {
    super(true);
    this.table = name;
  }

  public Map<String, Object> getKeyParameters() {
    // Read-only views, so later calls to set, where or onlyInsert show through.
    return Collections.unmodifiableMap(keys);
  }

  public Map<String, Object> getOnlyInsertParameters() {
    return Collections.unmodifiableMap(onlyInsert);
  }

  public Map<String, Object> getSetParameters() {
    return Collections.unmodifiableMap(mutables);
  }

  /**
   * This method first attempts to perform an update on the object. During this operation, if the update returns a count of 0 rows modified, it then attempts to perform an insert.
   *
   * @param c the connection to use.
   * @return the number of rows updated, or the number of rows inserted when no row was updated.
   * @throws UpsertException on any database error.
   */
  public int go(Connection c) throws UpsertException {
    // Update first. The insert runs only when no row matched.
    String sql = prepareUpdate();

    int update = executePreparedStatement(c, sql, "Failure on Upsert Update");
    if (update > 0) {
      return update;
    }

    // Runs before prepareInsert so the insert binds only its own values, not the update's.
    reset();

    sql = prepareInsert();
    return executePreparedStatement(c, sql, "Failure on Upsert Insert");
  }

  public Upsert onlyInsert(String name, Object obj) {
    onlyInsert.put(name, obj);
    onlyInsertOrder.add(name);
    return this;
  }

  /**
   * Build the prepared statement for the insert. This method does not reset this object.
   *
   * @return a String for the insert.
   */
  public String prepareInsert() {
    // Insert columns are the set columns, then keys, then insert-only ones. For example, set(a),
    // where(id), onlyInsert(c) gives "INSERT INTO t(a, id, c) VALUES (?, ?, ?)". The merge stays
    // in this object, so set parameters include keys afterward.
    StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append("(");
    StringBuilder values = new StringBuilder(" VALUES (");
    mutables.putAll(keys);
    mutables.putAll(onlyInsert);
    mutableOrder.addAll(keysOrder);
    mutableOrder.addAll(onlyInsertOrder);
    boolean first = true;
    for (String param : mutableOrder) {
      if (!first) {
        sql.append(", ");
        values.append(", ");
      }
      sql.append(param);
      values.append("?");
      add(mutables.get(param));
      first = false;
    }

    sql.append(")").append(values.toString()).append(")");

    return sql.toString();
  }

  /**
   * Build the prepared statement for the update. This method does not reset this object.
   *
   * @return a String for the update.
   */
  public String prepareUpdate() {
    // Values are added in placeholder order, SET columns before keys. For example: "UPDATE t SET a
    // = ? WHERE id = ?".
    StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
    boolean first = true;
    for (String param : mutableOrder) {
      if (!first) {
        sql.append(", ");
      }
      sql.append(param).append(" = ?");
      add(mutables.get(param));
      first = false;
    }

    first = true;
    sql.append(" WHERE ");
    for (String param : keysOrder) {
      if (!first) {
        sql.append(" AND ");
      }
      sql.append(param).append(" = ?");
      add(keys.get(param));
      first = false;
    }
    return sql.toString();
  }

  /**
   * Used column name and value
   */
  public Upsert set(String name, Object obj) {
    mutables.put(name, obj);
    mutableOrder.add(name);
    return this;
  }

  /**
   * @return the table name.
   */
  public String table() {
    return table;
  }

  /**
   * Used for the key column name and value
   */
  public Upsert where(String name, Object obj) {
    keys.put(name, obj);
    keysOrder.add(name);
    return this;
  }

  /**
   * Execute the SQL and handle the exceptions.
   *
   * @param c       the connection to use.
   * @param sql     the SQL to execute.
   * @param message the message to use on a SQL failure.
   * @return the return result from {@link PreparedStatement#executeUpdate()}.
   * @throws UpsertException if the executeUpdate fails.
   */
  private int executePreparedStatement(Connection c, String sql, String message) {
    PreparedStatement ps = null;
    try {
      ps = c.prepareStatement(sql);

      setParams(ps);
      return ps.executeUpdate();
    } catch (SQLException e) {
      throw new UpsertException(message, e);
    } finally {
      close(ps);
    }
  }

  public static class UpsertException extends JDBCException {
    public UpsertException() {
    }

    public UpsertException(String message) {
      super(message);
    }

    public UpsertException(String message, Throwable cause) {
      super(message, cause);
    }

    public UpsertException(Throwable cause) {
      super(cause);
    }
  }
}
