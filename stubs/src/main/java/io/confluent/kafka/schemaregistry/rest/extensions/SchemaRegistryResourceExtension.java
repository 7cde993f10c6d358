/*
 * Stand-in for the schema registry's plug-in point: a class named in the host's configuration
 * that adds its resources to the REST application.
 */
package io.confluent.kafka.schemaregistry.rest.extensions;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;

import java.io.Closeable;
import java.io.IOException;

import javax.ws.rs.core.Configurable;

public interface SchemaRegistryResourceExtension extends Closeable {

  /**
   * Registers the extension's resources and filters on config.
   */
  void register(Configurable<?> config, SchemaRegistryConfig schemaRegistryConfig,
                SchemaRegistry schemaRegistry) throws SchemaRegistryException;

  @Override
  void close() throws IOException;
}
