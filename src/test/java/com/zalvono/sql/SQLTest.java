/*
 * Unit tests for the SQL builders, validators and statement splitter, needing no database. Setting
 * CurrentDatabaseEngine.current changes static state that the builders read, so each test sets the
 * engine it relies on.
 */
package com.zalvono.sql;

import com.zalvono.jdbc.CurrentDatabaseEngine;
import com.zalvono.jdbc.CurrentDatabaseEngine.DatabaseEngine;
import org.junit.jupiter.api.Test;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class SQLTest {
  @Test
  void whereBuilderJoinsClausesAndConvertsValues() {
    // PostgreSQL is set first so the UUID is expected unconverted; mysql is set afterwards for the
    // byte form.
    CurrentDatabaseEngine.current = DatabaseEngine.postgresql;
    UUID uuid = UUID.randomUUID();
    ZonedDateTime at = ZonedDateTime.parse("2026-01-02T03:04:05.678+01:00");
    WhereBuilder where = new WhereBuilder().append("a = ?", 1).append("b = ?", null).append("c = ?", at).append("d = ?", uuid);
    // A clause whose value is null is dropped together with its value; the rest are joined with
    // AND after a single WHERE.
    assertEquals(" WHERE a = ? AND c = ? AND d = ?", where.toString());
    // The ZonedDateTime becomes epoch milliseconds, while on PostgreSQL the UUID is kept as it is.
    assertArrayEquals(new Object[] {1, at.toInstant().toEpochMilli(), uuid}, where.getArgs());

    CurrentDatabaseEngine.current = DatabaseEngine.mysql;
    // Under mysql the same UUID is converted to its 16-byte form.
    assertArrayEquals(UUIDTools.toByteArray(uuid), (byte[]) new WhereBuilder().append("d = ?", uuid).getArgs()[0]);
  }

  @Test
  void selectBuilderBuildsQueryAndCount() {
    SelectBuilder select = new SelectBuilder().from("users u").andWhere("u.a = 1").andWhereIfNotNull("u.b = 2", null)
                                              .orWhere("u.c = 3").orderBy("u.name DESC").limit("10").offset("20");
    // andWhereIfNotNull with a null value adds nothing; the count query keeps ORDER BY but drops
    // LIMIT and OFFSET.
    assertEquals("SELECT * FROM users u WHERE u.a = 1 OR u.c = 3 ORDER BY u.name DESC LIMIT 10 OFFSET 20", select.build());
    assertEquals("SELECT COUNT(*) FROM users u WHERE u.a = 1 OR u.c = 3 ORDER BY u.name DESC", select.buildCount());
    assertEquals("SELECT * FROM users", new SelectBuilder().from("users").orderByIfNotNull("name", null).build());
  }

  @Test
  void validationsReturnTheInputOrTheDefault() {
    // Underscore, dot and percent pass, and a space passes only when the last argument is true;
    // text with a semicolon falls back to the default x even then.
    assertEquals("user_name.1%", SQLValidations.validateAlphaNumeric("user_name.1%", "x", false));
    assertEquals("x", SQLValidations.validateAlphaNumeric("user name", "x", false));
    assertEquals("user name", SQLValidations.validateAlphaNumeric("user name", "x", true));
    assertEquals("x", SQLValidations.validateAlphaNumeric("name; DROP TABLE users", "x", true));
    assertEquals("u.name DESC", SQLValidations.validateOrderBy("u.name DESC", "id ASC"));
    // An order clause without a direction, or with text after it, is replaced by the default.
    assertEquals("id ASC", SQLValidations.validateOrderBy("u.name", "id ASC"));
    assertEquals("id ASC", SQLValidations.validateOrderBy("name DESC; DROP TABLE users", "id ASC"));
  }

  @Test
  void statementParserSplitsOnSemicolonsOutsideQuotes() {
    String sql = "INSERT INTO t VALUES ('a;b');\n INSERT INTO t VALUES ('it''s; fine'); SELECT 1;";
    // Semicolons inside quotes, including after a doubled-quote escape, do not split. Each
    // statement keeps its own semicolon and loses the whitespace and newline before it.
    assertEquals(List.of("INSERT INTO t VALUES ('a;b');", "INSERT INTO t VALUES ('it''s; fine');", "SELECT 1;"),
                 DbTools.sqlStatementParser(sql));
  }
}
