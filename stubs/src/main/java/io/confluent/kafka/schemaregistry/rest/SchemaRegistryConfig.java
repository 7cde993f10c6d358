/*
 * Stand-in for the schema registry's server configuration: the keys the host and the catalog
 * read, on a Kafka AbstractConfig that keeps the original property objects.
 */
package io.confluent.kafka.schemaregistry.rest;

import io.confluent.rest.RestConfig;
import io.confluent.rest.RestConfigException;

import java.util.List;
import java.util.Properties;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

public class SchemaRegistryConfig extends RestConfig {

  public static final String LISTENERS_CONFIG = "listeners";
  public static final String HOST_NAME_CONFIG = "host.name";
  public static final String KAFKASTORE_BOOTSTRAP_SERVERS_CONFIG = "kafkastore.bootstrap.servers";
  public static final String KAFKASTORE_TOPIC_CONFIG = "kafkastore.topic";
  public static final String KAFKASTORE_UPDATE_HANDLERS_CONFIG = "kafkastore.update.handlers";
  public static final String RESOURCE_EXTENSION_CONFIG = "resource.extension.class";
  public static final String WHITELIST_HEADERS_CONFIG = "whitelist.headers";

  /**
   * A new definition of the registry's keys on each call, so callers can add their own.
   */
  public static ConfigDef baseSchemaRegistryConfigDef() {
    // Defines only these keys with these defaults; the registry's definition holds many more, and
    // a key not defined here is not checked.
    return new ConfigDef()
        .define(LISTENERS_CONFIG, Type.LIST, "http://localhost:8081", Importance.HIGH,
            "Comma-separated URLs the REST server listens on.")
        .define(HOST_NAME_CONFIG, Type.STRING, null, Importance.HIGH,
            "The host name of this registry node.")
        .define(KAFKASTORE_BOOTSTRAP_SERVERS_CONFIG, Type.LIST, "", Importance.HIGH,
            "Kafka brokers of the topic that stores the schemas.")
        .define(KAFKASTORE_TOPIC_CONFIG, Type.STRING, "_schemas", Importance.HIGH,
            "The topic that stores the schemas.")
        .define(KAFKASTORE_UPDATE_HANDLERS_CONFIG, Type.LIST, "", Importance.LOW,
            "Classes told of every write to the schema store.")
        .define(RESOURCE_EXTENSION_CONFIG, Type.LIST, "", Importance.LOW,
            "Classes that add resources to the REST server.")
        .define(WHITELIST_HEADERS_CONFIG, Type.LIST, "", Importance.LOW,
            "Request headers passed on when a request is forwarded to the leader.");
  }

  public SchemaRegistryConfig(Properties props) throws RestConfigException {
    this(baseSchemaRegistryConfigDef(), props);
  }

  public SchemaRegistryConfig(ConfigDef definition, Properties props)
      throws RestConfigException {
    super(definition, props);
  }

  public List<String> whitelistHeaders() {
    return getList(WHITELIST_HEADERS_CONFIG);
  }
}
