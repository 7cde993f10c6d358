/*
 * Stand-in for the schema registry's store failure.
 */
package io.confluent.kafka.schemaregistry.storage.exceptions;

public class StoreException extends Exception {

  public StoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
