/*
 * Wraps a Properties object and reads typed settings from it. The three database accessors return
 * raw values or null. The getters that take an errors builder record each problem as one line and
 * still return a value. A caller can therefore read every setting first and then fail once with
 * all the collected text.
 */
package com.zalvono.configuration;

import java.util.Properties;

/**
 * Reads the library's settings from properties. Problems are appended to the errors builder, one
 * line each, so a caller can report them all together.
 */
public class ZalvonoConfiguration {
  private final Properties properties;

  public ZalvonoConfiguration(Properties properties) {
    this.properties = properties;
  }

  public String databaseURL() {
    return properties.getProperty("database.url");
  }

  public String databaseUsername() {
    return properties.getProperty("database.username");
  }

  public String databasePassword() {
    return properties.getProperty("database.password");
  }

  public String getStringProperty(String name, boolean required, StringBuilder errors) {
    String value = properties.getProperty(name);
    // Only a missing value counts as an error here; an empty string is returned without one, and a
    // missing optional value just yields null.
    if (value == null && required) {
      errors.append("Missing required property [").append(name).append("]\n");
    }

    return value;
  }

  public int getIntProperty(String name, int defaultValue, StringBuilder errors) {
    String value = properties.getProperty(name);
    if (value == null) {
      return defaultValue;
    }

    try {
      // Surrounding spaces are trimmed first, so " 3 " parses to 3; text such as "many" records an
      // error and falls back to the default.
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      errors.append("Property [").append(name).append("] must be an integer but was [").append(value).append("]\n");
      return defaultValue;
    }
  }

  public boolean getBooleanProperty(String name, boolean defaultValue, StringBuilder errors) {
    String value = properties.getProperty(name);
    if (value == null) {
      return defaultValue;
    }

    String trimmed = value.trim();
    // Only true or false, in any letter case, is accepted, because Boolean.parseBoolean alone
    // would quietly turn any other text, such as yes, into false.
    if (trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("false")) {
      return Boolean.parseBoolean(trimmed);
    }

    errors.append("Property [").append(name).append("] must be true or false but was [").append(value).append("]\n");
    return defaultValue;
  }
}
