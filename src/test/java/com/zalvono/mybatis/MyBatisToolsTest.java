/*
 * Unit tests for MyBatisTools that need no database: building aliased column lists, reordering
 * objects by a list of ids, and turning mixed ids into Id objects.
 */
package com.zalvono.mybatis;

import com.zalvono.domain.Id;
import com.zalvono.domain.Identifiable;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class MyBatisToolsTest {
  @Test
  void columnsArePrefixedAndAliased() {
    assertEquals("u.id AS u_id, u.name AS u_name", MyBatisTools.columns("u", "id", "name"));
    // A function call keeps the table prefix on the inner column, max(u.id), while the alias uses
    // the bare column name, u_id.
    assertEquals("max(u.id) AS u_id, u.name AS u_name", MyBatisTools.columnsWithFunctions("u", "max(id)", "name"));
  }

  @Test
  void orderFollowsTheGivenIds() {
    Identifiable one = identifiable(1), two = identifiable(2), three = identifiable(3);
    List<Identifiable> objects = List.of(one, two, three);
    // Results follow the order of the id list, and ids may be Integer or Id. An id with no object,
    // 9, is dropped, and two is left out because its id is not listed.
    assertEquals(List.of(three, one), MyBatisTools.order(objects, List.of(3, new Id(1), 9)));
    // With a key function the ids can be of any type; here they are strings matched against
    // String.valueOf(id).
    assertEquals(List.of(two, three), MyBatisTools.order(objects, List.of("2", "3"), o -> String.valueOf(o.id)));
  }

  @Test
  void toIdsTakesIntegersAndIdentifiables() {
    List<Id> ids = MyBatisTools.toIds(List.of(5, identifiable(6)));
    assertEquals(List.of(5, 6), ids.stream().map(id -> id.id).collect(Collectors.toList()));
    // A String is neither an Integer nor an Identifiable, so it is rejected instead of being
    // parsed.
    assertThrows(IllegalArgumentException.class, () -> MyBatisTools.toIds(List.of(5, "6")));
  }

  private static Identifiable identifiable(int id) {
    Identifiable identifiable = new Identifiable();
    identifiable.id = id;
    return identifiable;
  }
}
