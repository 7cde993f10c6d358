/*
 * A REST constraint-violation error with code 42250, whose message lists the given tag names as
 * the Set's toString renders them.
 */
package io.confluent.catalog.web.rest.exceptions;

import io.confluent.rest.exceptions.RestConstraintViolationException;

import java.util.Set;

public class RestInvalidTagException extends RestConstraintViolationException {
  public static final int ERROR_CODE = 42250;
  public static final String INVALID_TAG_MESSAGE_FORMAT =
      "The schema has embedded tags that do not exist, please create them: %s";

  public RestInvalidTagException(Set<String> tags) {
    super(String.format(INVALID_TAG_MESSAGE_FORMAT, tags), ERROR_CODE);
  }

}
