/*
 * Wraps a jPOS Environment to read configuration properties: strictly (throwing
 * ConfigurationException on null), with a default, as a boolean, or as an Optional.
 */
package org.jpos.wrapper;

import static java.lang.String.format;

import java.util.Optional;

import org.jpos.core.ConfigurationException;
import org.jpos.core.Environment;

public class EnvironmentWrapper {
  private static final String PROPERTY_NOT_FOUND = "%s was not found";
  private final Environment environment;

  public EnvironmentWrapper(Environment environment) {
    this.environment = environment;
  }

  /**
   * A null lookup becomes a ConfigurationException whose message names the key.
   */
  public String findProperty (String key) throws ConfigurationException {
    return Optional
      .ofNullable(environment.getProperty(key))
      .orElseThrow(() -> new ConfigurationException(format(PROPERTY_NOT_FOUND, key)));
  }

  /**
   * The default passes through as "true"/"false"; any found value except case-insensitive "true"
   * parses to false.
   */
  public boolean findBooleanProperty (String key, boolean defaultValue) {
    return Boolean.parseBoolean(findProperty(key, String.valueOf(defaultValue)));
  }

  public String findProperty (String key, String defaultValue) {
    return environment.getProperty(key, defaultValue);
  }

  public Optional<String> getProperty(String key) {
    return Optional.ofNullable(environment.getProperty(key));
  }
}
