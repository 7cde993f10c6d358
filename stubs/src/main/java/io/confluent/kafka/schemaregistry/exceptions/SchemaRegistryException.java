/*
 * Stand-in for the schema registry's checked base exception.
 */
package io.confluent.kafka.schemaregistry.exceptions;

public class SchemaRegistryException extends Exception {

  public SchemaRegistryException(String message) {
    super(message);
  }

  public SchemaRegistryException(String message, Throwable cause) {
    super(message, cause);
  }
}
