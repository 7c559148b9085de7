package com.zalvono.mybatis.guice;

import com.google.inject.name.Names;
import com.zalvono.domain.Id;
import com.zalvono.mybatis.IdTypeHandler;
import com.zalvono.mybatis.LocalDateTypeHandler;
import com.zalvono.mybatis.LocaleTypeHandler;
import com.zalvono.mybatis.URLTypeHandler;
import com.zalvono.mybatis.UUIDTypeHandler;
import com.zalvono.mybatis.ZonedDateTimeTypeHandler;

import java.net.URL;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.VendorDatabaseIdProvider;
import org.apache.ibatis.session.LocalCacheScope;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.mybatis.guice.MyBatisModule;

/**
 * This is the Zalvono Java Toolbox MyBatis Module. This provides the bindings for the mybatis.guice module so you don't have to.
 */
public abstract class ZalvonoMyBatisModule extends MyBatisModule {
  @Override
  protected void initialize() {
    // Called first so the subclass binds the DataSource before the rest of the configuration.
    installDataSourceProvider();

    // These handlers apply to every mapper, so each of these types is stored the same way
    // everywhere.
    handleType(ZonedDateTime.class).with(ZonedDateTimeTypeHandler.class);
    handleType(Locale.class).with(LocaleTypeHandler.class);
    handleType(LocalDate.class).with(LocalDateTypeHandler.class);
    handleType(UUID.class).with(UUIDTypeHandler.class);
    handleType(Id.class).with(IdTypeHandler.class);
    handleType(URL.class).with(URLTypeHandler.class);

    // The environment id is fixed, so there is one environment whatever the deployment.
    environmentId("development");
    bindTransactionFactoryType(JdbcTransactionFactory.class);

    // These are defaults that work for most implementations. You are free to override these in your project.
    localCacheScope(LocalCacheScope.STATEMENT);
    // Lets a column such as user_name fill a property named userName without explicit result maps.
    bindConstant().annotatedWith(Names.named("mybatis.configuration.mapUnderscoreToCamelCase")).to(true);

    // Allow for MySQL and PostgreSQL dialect specific mappers
    bindDatabaseIdProvider(new VendorDatabaseIdProvider() {
      @Override
      public String getDatabaseId(DataSource dataSource) {
        // Maps substrings of the JDBC product name to a databaseId that mappers can select on. Any
        // other vendor gets a null id, so only statements without a databaseId apply.
        Properties properties = new Properties();
        properties.setProperty("MySQL", "mysql");
        properties.setProperty("PostgreSQL", "postgresql");
        // Must run before super.getDatabaseId, which reads these properties to do the lookup.
        setProperties(properties);
        return super.getDatabaseId(dataSource);
      }
    });
  }

  protected abstract void installDataSourceProvider();
}
