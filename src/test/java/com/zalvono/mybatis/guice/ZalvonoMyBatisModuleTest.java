/*
 * Round-trips one row holding each custom-mapped type through a Guice-built MyBatis setup, on
 * PostgreSQL and on MariaDB. TestModule supplies the configuration, registries, DataSourceProvider
 * and mapper. The mapper's engine-specific statements are chosen by databaseId, so one test checks
 * both engine detection and that each type handler reads back an equal value. The table is dropped
 * and recreated on each run, so results do not depend on earlier data.
 */
package com.zalvono.mybatis.guice;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zalvono.TestDatabases;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.domain.Id;
import com.zalvono.jdbc.hikari.DataSourceProvider;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.LocalCacheScope;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;

import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class ZalvonoMyBatisModuleTest {
  @Test
  void postgresqlRoundTrip() throws Exception {
    roundTrip(TestDatabases.postgresql(), "postgresql");
  }

  @Test
  void mariadbRoundTrip() throws Exception {
    roundTrip(TestDatabases.mariadb(), "mysql");
  }

  private void roundTrip(Properties properties, String databaseId) throws Exception {
    Injector injector = Guice.createInjector(new TestModule(properties));
    Configuration configuration = injector.getInstance(SqlSessionFactory.class).getConfiguration();
    // The database id decides which of RowMapper's paired annotations runs, e.g. mysql for a
    // MariaDB server reached through jdbc:mysql.
    assertEquals(databaseId, configuration.getDatabaseId());
    // With STATEMENT scope, MyBatis clears the session's local cache after every statement.
    assertEquals(LocalCacheScope.STATEMENT, configuration.getLocalCacheScope());

    RowMapper mapper = injector.getInstance(RowMapper.class);
    assertEquals(databaseId, mapper.engine());
    // Dropping first clears any table left by an earlier run, so id 1 can be inserted again.
    mapper.drop();
    mapper.create();

    Row row = new Row();
    row.id = 1;
    // A +05:00 offset and microsecond precision let the later comparison show both the conversion
    // to UTC and the truncation to milliseconds.
    row.createdAt = ZonedDateTime.now(ZoneOffset.ofHours(5)).truncatedTo(ChronoUnit.MICROS);
    row.birthDate = LocalDate.of(1999, 12, 31);
    row.locale = Locale.forLanguageTag("pt-BR");
    row.uuid = UUID.randomUUID();
    row.homePage = new URL("https://example.com/a?b=c");
    row.ownerId = new Id(42);
    mapper.insert(row);

    Row read = mapper.find(1);
    // created_at is a BIGINT column, and the value comes back in UTC with only milliseconds kept,
    // e.g. 10:00:00.123456+05:00 reads back as 05:00:00.123Z.
    assertEquals(row.createdAt.truncatedTo(ChronoUnit.MILLIS).withZoneSameInstant(ZoneOffset.UTC), read.createdAt);
    assertEquals(row.birthDate, read.birthDate);
    assertEquals(row.locale, read.locale);
    assertEquals(row.uuid, read.uuid);
    assertEquals(row.homePage, read.homePage);
    // Id defines no equals, so the inner integer is compared instead of the objects.
    assertEquals(42, read.ownerId.id);
    // A missing row maps to null rather than to an empty Row.
    assertNull(mapper.find(2));
  }

  public static class Row {
    public Integer id;
    public ZonedDateTime createdAt;
    public LocalDate birthDate;
    public Locale locale;
    public UUID uuid;
    public URL homePage;
    public Id ownerId;
  }

  /**
   * Methods with paired databaseId annotations get one statement per engine; the unpaired ones run
   * unchanged on both engines.
   */
  public interface RowMapper {
    @Select(value = "SELECT 'postgresql'", databaseId = "postgresql")
    @Select(value = "SELECT 'mysql'", databaseId = "mysql")
    String engine();

    @Update("DROP TABLE IF EXISTS zalvono_row")
    void drop();

    /**
     * The two CREATE statements differ only in the uuid column: a native UUID on PostgreSQL, and
     * BINARY(16) on MySQL to hold the 16 bytes that UUIDTypeHandler binds there.
     */
    @Update(value = "CREATE TABLE zalvono_row (id INT PRIMARY KEY, created_at BIGINT, birth_date VARCHAR(10), locale VARCHAR(35), uuid UUID, home_page VARCHAR(200), owner_id INT)", databaseId = "postgresql")
    @Update(value = "CREATE TABLE zalvono_row (id INT PRIMARY KEY, created_at BIGINT, birth_date VARCHAR(10), locale VARCHAR(35), uuid BINARY(16), home_page VARCHAR(200), owner_id INT)", databaseId = "mysql")
    void create();

    /**
     * Values are positional, so their order must match the column order of the CREATE statements.
     */
    @Insert("INSERT INTO zalvono_row VALUES (#{id}, #{createdAt}, #{birthDate}, #{locale}, #{uuid}, #{homePage}, #{ownerId})")
    void insert(Row row);

    @Select("SELECT * FROM zalvono_row WHERE id = #{id}")
    Row find(int id);
  }

  private static class TestModule extends ZalvonoMyBatisModule {
    private final Properties properties;

    TestModule(Properties properties) {
      this.properties = properties;
    }

    /**
     * Binds everything DataSourceProvider is built from, then the provider type itself and the
     * mapper under test.
     */
    @Override
    protected void installDataSourceProvider() {
      bind(ZalvonoConfiguration.class).toInstance(new ZalvonoConfiguration(properties));
      bind(MetricRegistry.class).toInstance(new MetricRegistry());
      bind(HealthCheckRegistry.class).toInstance(new HealthCheckRegistry());
      bindDataSourceProviderType(DataSourceProvider.class);
      addMapperClass(RowMapper.class);
    }
  }
}
