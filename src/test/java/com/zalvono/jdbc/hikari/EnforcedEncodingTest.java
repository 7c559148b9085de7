/*
 * Checks that with database.mysql.enforce-utf8mb4 set, a provider on a latin1 MariaDB session
 * fails with Guice's ProvisionException naming character_set_server, and that get() afterwards
 * returns null even for normal settings.
 */
package com.zalvono.jdbc.hikari;

import com.google.inject.ProvisionException;
import com.zalvono.TestDatabases;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The encoding check's state is static, so this runs in its own JVM (surefire reuseForks=false).
 */
class EnforcedEncodingTest {
  @Test
  void latin1ServerFailsWhenUtf8mb4IsEnforced() {
    Properties properties = TestDatabases.mariadb();
    properties.setProperty("database.url", properties.getProperty("database.url") + "?sessionVariables=character_set_server=latin1");
    properties.setProperty("database.mysql.enforce-utf8mb4", "true");
    ProvisionException e = assertThrows(ProvisionException.class, () -> DataSourceProviderTest.provider(properties).get());
    assertTrue(e.getMessage().contains("character_set_server"), e.getMessage());
    // After the failure, get() yields null even for plain MariaDB settings; this lasting effect
    // comes from the static check state noted above.
    assertNull(DataSourceProviderTest.provider(TestDatabases.mariadb()).get());
  }
}
