/*
 * Stand-in for the schema registry's 422 answer to an invalid schema.
 */
package io.confluent.kafka.schemaregistry.rest.exceptions;

import io.confluent.rest.exceptions.RestConstraintViolationException;

public class RestInvalidSchemaException extends RestConstraintViolationException {

  public static final int ERROR_CODE = 42201;

  public RestInvalidSchemaException(String message) {
    super(message, ERROR_CODE);
  }
}
