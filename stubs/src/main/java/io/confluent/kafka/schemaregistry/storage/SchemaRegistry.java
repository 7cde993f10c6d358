/*
 * Stand-in for the schema registry's registry interface, as seen by its resource extensions.
 */
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;

import java.util.Map;

public interface SchemaRegistry {

  SchemaRegistryConfig config();

  /**
   * A shared map in which extensions and update handlers publish objects to each other.
   */
  Map<String, Object> properties();

  String tenant();
}
