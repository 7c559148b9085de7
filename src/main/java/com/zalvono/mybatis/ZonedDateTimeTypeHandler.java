/*
 * Stores a ZonedDateTime as a long of epoch milliseconds and reads it back as an instant in UTC.
 * The two ResultSet reads delegate to JDBCTools.getInstant and turn its JDBCException back into an
 * SQLException. The CallableStatement read converts the long itself. The zone is not stored, so a
 * value written with a +02:00 offset comes back as the same instant with offset Z, with a clock
 * time two hours earlier.
 */
package com.zalvono.mybatis;

import com.zalvono.jdbc.JDBCException;
import com.zalvono.jdbc.JDBCTools;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * This is a very basic MyBatis TypeHandler that converts the ZonedDateTime to a long value and reverses it coming out.
 */
public class ZonedDateTimeTypeHandler extends BaseTypeHandler<ZonedDateTime> {
  @Override
  public ZonedDateTime getNullableResult(ResultSet rs, String columnName) throws SQLException {
    try {
      return JDBCTools.getInstant(rs, columnName);
    } catch (JDBCException e) {
      // The handler methods may only throw SQLException, so the wrapped cause is rethrown in place
      // of the wrapper.
      throw (SQLException) e.getCause();
    }
  }

  @Override
  public ZonedDateTime getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    try {
      return JDBCTools.getInstant(rs, columnIndex);
    } catch (JDBCException e) {
      throw (SQLException) e.getCause();
    }
  }

  @Override
  public ZonedDateTime getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    long instant = cs.getLong(columnIndex);
    // getLong returns 0 for SQL NULL, so wasNull must be checked after that call to tell NULL
    // apart from the epoch itself.
    return cs.wasNull() ? null : ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant), ZoneOffset.UTC);
  }

  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, ZonedDateTime parameter, JdbcType jdbcType) throws SQLException {
    // Precision below a millisecond is dropped here.
    ps.setLong(i, parameter.toInstant().toEpochMilli());
  }
}
