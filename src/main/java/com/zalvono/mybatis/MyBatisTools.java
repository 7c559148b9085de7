package com.zalvono.mybatis;

import com.zalvono.domain.Id;
import com.zalvono.domain.Identifiable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyBatisTools {
  /**
   * @param prefix The table prefix for the columns. I.e. `user` or `u` (`u.id`).
   * @param columns  The collection of columns to prefix and alias.
   * @return The comma separated list of prefixed and aliased columns.
   */
  public static String columns(String prefix, String... columns) {
    // Example: columns("u", "id", "name") gives "u.id AS u_id, u.name AS u_name". No columns gives
    // "".
    StringBuilder build = new StringBuilder();
    for (String column : columns) {
      if (build.length() > 0) {
        build.append(", ");
      }

      build.append(prefix).append(".").append(column).append(" AS ")
           .append(prefix).append("_").append(column);
    }

    return build.toString();
  }

  /**
   * Like {@link #columns(String, String...)}, but it accepts functions around the columns so you can use aggregate functions or anything that masks the column.
   * <p>
   * Assumes that there is only one column within the mask and does not support prefix or postfix values.
   *
   * @param prefix  The table prefix for the columns. I.e. `user` or `u` (`u.id`).
   * @param columns The collection of columns to prefix and alias.
   */
  public static String columnsWithFunctions(String prefix, String... columns) {
    StringBuilder build = new StringBuilder();
    for (String column : columns) {
      if (build.length() > 0) {
        build.append(", ");
      }

      // Matches only when some text comes before "(" and the column ends with ")". Example:
      // "max(id)" with prefix "u" gives "max(u.id) AS u_id".
      if (column.matches(".+\\(.+\\)")) {
        // Uses the first "(" and the first ")" after it, so only one inner column is handled.
        int start = column.indexOf("(");
        int end = column.indexOf(")", start);
        String col = column.substring(start + 1, end);
        build.append(column, 0, start + 1).append(prefix).append(".").append(column.substring(start + 1))
             .append(" AS ").append(prefix).append("_").append(col);
      } else {
        build.append(prefix).append(".").append(column).append(" AS ")
             .append(prefix).append("_").append(column);
      }
    }

    return build.toString();
  }

  /**
   * Order the passed in objects based on the order.
   * <p>
   * This assumes the order is provided as a list of objects that are {@link Id} or {@link Integer}.
   *
   * @param objects The objects to order.
   * @param order   The list of identifiers to use as the order.
   * @return An ordered list.
   */
  public static <T extends Identifiable> List<T> order(List<T> objects, List<?> order) {
    // If two objects share an id, the later one wins and the earlier one is dropped.
    Map<Integer, T> map = new HashMap<>();
    for (T entry : objects) {
      map.put(entry.id, entry);
    }

    List<T> ordered = new ArrayList<>(objects.size());
    // Entries that are neither Integer nor Id throw ClassCastException. Ids with no matching
    // object are skipped. Objects whose id never appears in order are left out. An id repeated in
    // order adds the same object again.
    for (Object obj : order) {
      Integer id = obj instanceof Integer ? (Integer) obj : ((Id) obj).id;
      T identifiable = map.get(id);
      if (identifiable != null) {
        ordered.add(identifiable);
      }
    }

    return ordered;
  }

  /**
   * Ordered the passed in objects based on the order.
   * <p>
   * This uses the {@link Extractor} to obtain the key which optionally keeps your objects persistence ignorant.
   *
   * @param objects   The objects to order.
   * @param order     The list of objects in the order you want.
   * @param extractor The extractor to obtain the key.
   * @param <T>       The returned list type.
   * @param <U>       The key type that the extractor extracts.
   * @return An ordered list.
   */
  public static <T, U> List<T> order(List<T> objects, List<U> order, Extractor<T, U> extractor) {
    // Keys need working equals and hashCode. As above, a duplicate key keeps the last object, and
    // missing keys are skipped.
    Map<U, T> map = new HashMap<>();
    for (T obj : objects) {
      map.put(extractor.extract(obj), obj);
    }

    List<T> ordered = new ArrayList<>(objects.size());
    for (U obj : order) {
      T identifiable = map.get(obj);
      if (identifiable != null) {
        ordered.add(identifiable);
      }
    }

    return ordered;
  }

  public static List<Id> toIds(List<?> list) {
    List<Id> to = new ArrayList<>();
    for (Object id : list) {
      // A null element fails both instanceof checks and ends in the IllegalArgumentException.
      if (id instanceof Integer) {
        to.add(new Id((Integer) id));
      } else if (id instanceof Identifiable) {
        to.add(new Id(((Identifiable) id).id));
      } else {
        throw new IllegalArgumentException("Invalid List. The List must only contain Integer or Identifiable instances.");
      }
    }

    return to;
  }

  public interface Extractor<T, U> {
    U extract(T object);
  }
}
