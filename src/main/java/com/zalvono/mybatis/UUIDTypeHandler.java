/*
 * MyBatis type handler for UUID columns whose written form depends on
 * CurrentDatabaseEngine.current, so that value must be set before statements run. ResultSet reads
 * delegate to JDBCTools.getUUID, which accepts either stored form. Callable statement reads decode
 * the returned object here.
 */
package com.zalvono.mybatis;

import com.zalvono.jdbc.CurrentDatabaseEngine;
import com.zalvono.jdbc.JDBCException;
import com.zalvono.jdbc.JDBCTools;
import com.zalvono.sql.UUIDTools;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a UUID as 16 bytes on MySQL (BINARY(16)) and as a uuid elsewhere. Either form is read back.
 */
public class UUIDTypeHandler extends BaseTypeHandler<UUID> {
  @Override
  public UUID getNullableResult(ResultSet rs, String columnName) throws SQLException {
    try {
      return JDBCTools.getUUID(rs, columnName);
    } catch (JDBCException e) {
      // JDBCTools.getUUID reports failures as the unchecked JDBCException; the cause is cast back
      // to SQLException to meet the handler's checked contract, assuming the wrapped cause is one.
      throw (SQLException) e.getCause();
    }
  }

  @Override
  public UUID getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    try {
      return JDBCTools.getUUID(rs, columnIndex);
    } catch (JDBCException e) {
      throw (SQLException) e.getCause();
    }
  }

  @Override
  public UUID getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    Object o = cs.getObject(columnIndex);
    // A driver with a native uuid type returns a UUID, which is passed through; any other non-null
    // value is taken as the 16-byte form and decoded by UUIDTools.
    if (o == null || o instanceof UUID) {
      return (UUID) o;
    }

    return UUIDTools.fromByteArray((byte[]) o);
  }

  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, UUID parameter, JdbcType jdbcType) throws SQLException {
    // On MySQL the value is bound as 16 bytes, most significant half first, matching BINARY(16)
    // columns and what BaseOperation binds; other engines get the UUID object for a native uuid
    // column.
    if (CurrentDatabaseEngine.current == CurrentDatabaseEngine.DatabaseEngine.mysql) {
      ps.setBytes(i, UUIDTools.toByteArray(parameter));
    } else {
      ps.setObject(i, parameter);
    }
  }
}
