/*
 * Stand-in for the REST framework's base server configuration: a Kafka AbstractConfig that keeps
 * the original property objects as given.
 */
package io.confluent.rest;

import java.util.Properties;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

public class RestConfig extends AbstractConfig {

  private final Properties originalProperties;

  public RestConfig(ConfigDef definition, Properties props) throws RestConfigException {
    super(definition, validated(definition, props));
    this.originalProperties = new Properties();
    this.originalProperties.putAll(props);
  }

  private static Properties validated(ConfigDef definition, Properties props)
      throws RestConfigException {
    try {
      definition.parse(props);
      return props;
    } catch (ConfigException e) {
      throw new RestConfigException(e.getMessage(), e);
    }
  }

  /**
   * A copy of the properties this config was built from, with every value object unchanged
   * (Booleans, Integers and Lists stay as they are).
   */
  public Properties originalProperties() {
    Properties copy = new Properties();
    copy.putAll(originalProperties);
    return copy;
  }
}
