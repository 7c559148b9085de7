/*
 * Builds one multi-row INSERT on a held connection. The constructor seeds the SQL with the
 * caller's prefix, and each addBulk call appends a parenthesised group of placeholders and passes
 * its values to the base operation's add. A go overload then sends the whole statement, either
 * returning the update count or also mapping generated keys through a handler. SQL errors surface
 * as BulkInsertException, and reset restores the prefix so the builder can be reused.
 */
package com.zalvono.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility to create bulk inserts.
 *
 */
public class BulkInsert extends BaseOperation<BulkInsert> {
  private final Connection c;

  private final String insert;

  private StringBuilder sql = new StringBuilder();

  public BulkInsert(Connection c, String insert) {
    super(true);
    this.c = c;
    this.insert = insert;

    this.sql.append(insert);
  }

  public BulkInsert addBulk(Object... params) {
    // A trailing ')' means a group has already been appended, so a comma separates rows; e.g. two
    // calls with two values each yield (?,?),(?,?), and a call with no values appends ().
    if (sql.charAt(sql.length() - 1) == ')') {
      sql.append(",");
    }

    sql.append("(");
    for (int i = 0; i < params.length; i++) {
      if (i > 0) {
        sql.append(",");
      }
      sql.append("?");
      add(params[i]);
    }
    sql.append(")");

    return this;
  }

  public int go() throws BulkInsertException {
    PreparedStatement ps = null;
    try {
      ps = c.prepareStatement(sql.toString(), Statement.NO_GENERATED_KEYS);
      setParams(ps);

      return ps.executeUpdate();
    } catch (SQLException e) {
      throw new BulkInsertException(e);
    } finally {
      close(ps);
    }
  }

  public <T> InsertResult<T> go(GeneratedKeyHandler<T> handler) throws BulkInsertException {
    PreparedStatement ps = null;
    try {
      ps = c.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
      setParams(ps);

      int results = ps.executeUpdate();
      // The handler is called once per generated-key row, with the cursor already on that row, and
      // keys keep the order the driver returns them.
      ResultSet keysRS = ps.getGeneratedKeys();
      List<T> keys = new ArrayList<>();
      while (keysRS.next()) {
        keys.add(handler.handle(keysRS));
      }

      return new InsertResult<>(results, keys);
    } catch (SQLException e) {
      throw new BulkInsertException(e);
    } finally {
      close(ps);
    }
  }

  @Override
  public void reset() {
    super.reset();
    // The SQL is rebuilt from the saved prefix, so rows added before the reset are dropped from
    // the next statement.
    this.sql = new StringBuilder();
    this.sql.append(insert);
  }

  public static class BulkInsertException extends JDBCException {
    public BulkInsertException() {
    }

    public BulkInsertException(String message) {
      super(message);
    }

    public BulkInsertException(String message, Throwable cause) {
      super(message, cause);
    }

    public BulkInsertException(Throwable cause) {
      super(cause);
    }
  }

  public static class InsertResult<T> {
    public final int count;

    public final List<T> keys;

    public InsertResult(int count, List<T> keys) {
      this.count = count;
      this.keys = keys;
    }
  }

  public interface GeneratedKeyHandler<T> {
    T handle(ResultSet generatedKeys);
  }
}
