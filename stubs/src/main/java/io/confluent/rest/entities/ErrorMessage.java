/*
 * Stand-in for the REST framework's error body: {"error_code": N, "message": "..."}.
 */
package io.confluent.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ErrorMessage {

  private final int errorCode;
  private final String message;

  @JsonCreator
  public ErrorMessage(@JsonProperty("error_code") int errorCode,
                      @JsonProperty("message") String message) {
    this.errorCode = errorCode;
    this.message = message;
  }

  @JsonProperty("error_code")
  public int getErrorCode() {
    return errorCode;
  }

  @JsonProperty("message")
  public String getMessage() {
    return message;
  }
}
