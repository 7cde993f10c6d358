/*
 * Stand-in for the REST framework's 404 Not Found exception.
 */
package io.confluent.rest.exceptions;

public class RestNotFoundException extends RestException {

  public static final int STATUS = 404;

  public RestNotFoundException(String message, int errorCode) {
    super(message, STATUS, errorCode);
  }
}
