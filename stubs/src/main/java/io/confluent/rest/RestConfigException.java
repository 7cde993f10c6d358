/*
 * Stand-in for the REST framework's configuration error.
 */
package io.confluent.rest;

public class RestConfigException extends Exception {

  public RestConfigException(String message) {
    super(message);
  }

  public RestConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
