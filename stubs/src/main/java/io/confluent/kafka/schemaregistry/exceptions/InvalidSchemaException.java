/*
 * Stand-in for the schema registry's error for a schema text that does not parse.
 */
package io.confluent.kafka.schemaregistry.exceptions;

public class InvalidSchemaException extends SchemaRegistryException {

  public InvalidSchemaException(String message, Throwable cause) {
    super(message, cause);
  }
}
