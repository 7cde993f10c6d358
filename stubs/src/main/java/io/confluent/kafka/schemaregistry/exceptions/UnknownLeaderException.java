/*
 * Stand-in for the schema registry's error for a request that needs a leader when none is known.
 */
package io.confluent.kafka.schemaregistry.exceptions;

public class UnknownLeaderException extends SchemaRegistryException {

  public UnknownLeaderException(String message) {
    super(message);
  }
}
