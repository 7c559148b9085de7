/*
 * Maps LocalDate values to and from text columns for MyBatis. Each write stores the date's
 * ISO-8601 text from toString(), and each of the three read overloads fetches the column as a
 * String and parses it back. BaseTypeHandler sends SQL NULL for null parameters itself, so
 * setNonNullParameter only ever sees a date.
 */
package com.zalvono.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a LocalDate as its ISO-8601 String form and parses it back coming out.
 */
public class LocalDateTypeHandler extends BaseTypeHandler<LocalDate> {
  @Override
  public LocalDate getNullableResult(ResultSet rs, String columnName) throws SQLException {
    String text = rs.getString(columnName);
    // A null column gives null, and parse is never reached. Stored text that is not ISO-8601 makes
    // LocalDate.parse throw DateTimeParseException, not SQLException.
    return text == null ? null : LocalDate.parse(text);
  }

  @Override
  public LocalDate getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    String text = rs.getString(columnIndex);
    return text == null ? null : LocalDate.parse(text);
  }

  @Override
  public LocalDate getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    String text = cs.getString(columnIndex);
    return text == null ? null : LocalDate.parse(text);
  }

  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, LocalDate parameter, JdbcType jdbcType) throws SQLException {
    ps.setString(i, parameter.toString());
  }
}
