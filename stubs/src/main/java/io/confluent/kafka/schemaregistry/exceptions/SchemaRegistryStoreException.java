/*
 * Stand-in for the schema registry's error for a failed read or write of its store.
 */
package io.confluent.kafka.schemaregistry.exceptions;

public class SchemaRegistryStoreException extends SchemaRegistryException {

  public SchemaRegistryStoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
