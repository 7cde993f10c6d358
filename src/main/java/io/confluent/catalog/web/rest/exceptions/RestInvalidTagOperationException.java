/*
 * A REST constraint-violation error with code 42251 for one tag name; toErrorMessage builds the
 * same code and text as an ErrorMessage without creating the exception.
 */
package io.confluent.catalog.web.rest.exceptions;

import io.confluent.rest.entities.ErrorMessage;
import io.confluent.rest.exceptions.RestConstraintViolationException;

public class RestInvalidTagOperationException
    extends RestConstraintViolationException {

  public static final int ERROR_CODE = 42251;
  public static final String INVALID_TAG_OPERATION_MESSAGE_FORMAT =
      "The operation for tag: %s is invalid because the schema has embedded tags.";

  public RestInvalidTagOperationException(String tag) {
    super(String.format(INVALID_TAG_OPERATION_MESSAGE_FORMAT, tag), ERROR_CODE);
  }

  /**
   * Lets callers return the error body directly, with text identical to the exception's message.
   */
  public static ErrorMessage toErrorMessage(String tagName) {
    return new ErrorMessage(
        ERROR_CODE,
        String.format(INVALID_TAG_OPERATION_MESSAGE_FORMAT, tagName));
  }
}
