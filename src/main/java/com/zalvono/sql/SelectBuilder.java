/*
 * Assembles a SELECT or SELECT COUNT(*) string from raw fragments held in public fields. The
 * fluent setters fill those fields, and build or buildCount concatenates them in clause order. All
 * values are inserted as given, with no quoting or parameters.
 */
package com.zalvono.sql;

public class SelectBuilder {
  public String from;

  public String limit;

  public String offset;

  public String orderBy;

  public StringBuilder where = new StringBuilder();

  public SelectBuilder andWhere(String clause) {
    // The first clause gets no connector. AND and OR are mixed without parentheses, so
    // andWhere("a") then orWhere("b") then andWhere("c") yields "a OR b AND c", which SQL
    // evaluates as a OR (b AND c).
    if (where.length() != 0) {
      where.append(" AND ");
    }

    where.append(clause);
    return this;
  }

  public SelectBuilder andWhereIfNotNull(String clause, Object check) {
    // The check value only decides whether the clause is added. Nothing from it enters the SQL.
    if (check == null) {
      return this;
    }

    return andWhere(clause);
  }

  public String build() {
    StringBuilder build = new StringBuilder();
    // For example, from("users"), andWhere("a = 1") and limit("10") build "SELECT * FROM users
    // WHERE a = 1 LIMIT 10". The trailing space is trimmed at the end.
    build.append("SELECT * FROM ").append(from).append(" ");
    if (where.length() > 0) {
      build.append("WHERE ").append(where).append(" ");
    }

    if (orderBy != null) {
      build.append("ORDER BY ").append(orderBy).append(" ");
    }

    if (limit != null) {
      build.append("LIMIT ").append(limit).append(" ");
    }

    if (offset != null) {
      build.append("OFFSET ").append(offset).append(" ");
    }

    return build.toString().trim();
  }

  /**
   * LIMIT and OFFSET are left out, so the count covers every matching row rather than one page.
   */
  public String buildCount() {
    StringBuilder build = new StringBuilder();
    build.append("SELECT COUNT(*) FROM ").append(from).append(" ");
    if (where.length() > 0) {
      build.append("WHERE ").append(where).append(" ");
    }

    if (orderBy != null) {
      build.append("ORDER BY ").append(orderBy).append(" ");
    }

    return build.toString().trim();
  }

  public SelectBuilder from(String from) {
    this.from = from;
    return this;
  }

  public SelectBuilder limit(String limit) {
    this.limit = limit;
    return this;
  }

  public SelectBuilder offset(String offset) {
    this.offset = offset;
    return this;
  }

  public SelectBuilder orderBy(String orderBy) {
    this.orderBy = orderBy;
    return this;
  }

  public SelectBuilder orderByIfNotNull(String orderBy, Object check) {
    if(check == null) {
      return this;
    }

    return orderBy(orderBy);
  }

  public SelectBuilder orWhere(String clause) {
    if (where.length() != 0) {
      where.append(" OR ");
    }

    where.append(clause);
    return this;
  }

  public SelectBuilder orWhereIfNotNull(String clause, Object check) {
    if (check == null) {
      return this;
    }

    return orWhere(clause);
  }
}
