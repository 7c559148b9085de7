/*
 * MyBatis type handler that writes an Id as its integer and reads an integer column back into a
 * new Id.
 */
package com.zalvono.mybatis;

import com.zalvono.domain.Id;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores an Id as its integer id.
 */
public class IdTypeHandler extends BaseTypeHandler<Id> {
  @Override
  public Id getNullableResult(ResultSet rs, String columnName) throws SQLException {
    int id = rs.getInt(columnName);
    // getInt gives 0 for SQL NULL, so wasNull is checked to return null instead of an Id holding
    // 0.
    return rs.wasNull() ? null : new Id(id);
  }

  @Override
  public Id getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    int id = rs.getInt(columnIndex);
    return rs.wasNull() ? null : new Id(id);
  }

  @Override
  public Id getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    int id = cs.getInt(columnIndex);
    return cs.wasNull() ? null : new Id(id);
  }

  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, Id parameter, JdbcType jdbcType) throws SQLException {
    // Writes the inner integer; BaseTypeHandler deals with a null Id itself, binding SQL NULL
    // before this method would be reached.
    ps.setInt(i, parameter.id);
  }
}
