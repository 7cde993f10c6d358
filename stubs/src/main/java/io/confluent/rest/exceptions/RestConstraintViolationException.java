/*
 * Stand-in for the REST framework's 422 Unprocessable Entity exception.
 */
package io.confluent.rest.exceptions;

public class RestConstraintViolationException extends RestException {

  public static final int STATUS = 422;

  public RestConstraintViolationException(String message, int errorCode) {
    super(message, STATUS, errorCode);
  }
}
