/*
 * MyBatis type handler that writes a Locale as its language tag and parses column text back into a
 * Locale, with SQL NULL giving null on every read path.
 */
package com.zalvono.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a Locale as its language tag, such as en-US, and parses it back coming out.
 */
public class LocaleTypeHandler extends BaseTypeHandler<Locale> {
  @Override
  public Locale getNullableResult(ResultSet rs, String columnName) throws SQLException {
    String text = rs.getString(columnName);
    // The null check is needed because Locale.forLanguageTag rejects null; a written tag such as
    // pt-BR parses back to an equal Locale.
    return text == null ? null : Locale.forLanguageTag(text);
  }

  @Override
  public Locale getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    String text = rs.getString(columnIndex);
    return text == null ? null : Locale.forLanguageTag(text);
  }

  @Override
  public Locale getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    String text = cs.getString(columnIndex);
    return text == null ? null : Locale.forLanguageTag(text);
  }

  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, Locale parameter, JdbcType jdbcType) throws SQLException {
    // toLanguageTag gives the hyphenated form pt-BR rather than the pt_BR of toString, and
    // forLanguageTag reads that hyphenated form back.
    ps.setString(i, parameter.toLanguageTag());
  }
}
