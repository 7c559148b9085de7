/*
 * MyBatis type handler that stores a URL as its string form. Every read path passes the column
 * text through one parser, which turns SQL NULL into null and malformed text into an SQLException.
 */
package com.zalvono.mybatis;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a URL as its text. A stored text that is not a URL surfaces as SQLException.
 */
public class URLTypeHandler extends BaseTypeHandler<URL> {
  @Override
  public URL getNullableResult(ResultSet rs, String columnName) throws SQLException {
    return toURL(rs.getString(columnName));
  }

  @Override
  public URL getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    return toURL(rs.getString(columnIndex));
  }

  @Override
  public URL getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    return toURL(cs.getString(columnIndex));
  }

  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, URL parameter, JdbcType jdbcType) throws SQLException {
    ps.setString(i, parameter.toString());
  }

  private static URL toURL(String text) throws SQLException {
    try {
      // MalformedURLException is not an SQLException, so it is wrapped to fit the handler's throws
      // clause, keeping the bad text in the message and the original as the cause.
      return text == null ? null : new URL(text);
    } catch (MalformedURLException e) {
      throw new SQLException("Invalid URL [" + text + "]", e);
    }
  }
}
