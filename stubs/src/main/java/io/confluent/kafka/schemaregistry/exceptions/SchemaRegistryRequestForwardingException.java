/*
 * Stand-in for the schema registry's error for a request that could not be forwarded to the
 * leader.
 */
package io.confluent.kafka.schemaregistry.exceptions;

public class SchemaRegistryRequestForwardingException extends SchemaRegistryException {

  public SchemaRegistryRequestForwardingException(String message, Throwable cause) {
    super(message, cause);
  }
}
