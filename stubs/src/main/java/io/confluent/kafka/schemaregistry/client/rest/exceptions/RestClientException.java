/*
 * Stand-in for the schema registry client's error for a non-2xx answer: the server's message and
 * error code, and the HTTP status.
 */
package io.confluent.kafka.schemaregistry.client.rest.exceptions;

public class RestClientException extends Exception {

  private final int status;
  private final int errorCode;

  public RestClientException(String message, int status, int errorCode) {
    super(message + "; error code: " + errorCode);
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
