/*
 * Stand-in for the schema registry's REST error factory.
 */
package io.confluent.kafka.schemaregistry.rest.exceptions;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.rest.exceptions.RestException;

public class Errors {

  public static final int SERVER_ERROR_CODE = 50001;

  /**
   * A registry failure as a 500 answer; the message keeps the cause's message.
   */
  public static RestException schemaRegistryException(String message,
                                                      SchemaRegistryException e) {
    return new RestException(message + "; " + e.getMessage(), 500, SERVER_ERROR_CODE, e);
  }
}
