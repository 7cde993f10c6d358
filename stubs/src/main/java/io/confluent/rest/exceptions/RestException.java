/*
 * Stand-in for the REST framework's base exception: an unchecked JAX-RS exception that carries
 * the HTTP status and an application error code.
 */
package io.confluent.rest.exceptions;

import javax.ws.rs.WebApplicationException;

public class RestException extends WebApplicationException {

  private final int status;
  private final int errorCode;

  public RestException(String message, int status, int errorCode) {
    this(message, status, errorCode, null);
  }

  public RestException(String message, int status, int errorCode, Throwable cause) {
    super(message, cause, status);
    this.status = status;
    this.errorCode = errorCode;
  }

  public int getStatus() {
    return status;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
