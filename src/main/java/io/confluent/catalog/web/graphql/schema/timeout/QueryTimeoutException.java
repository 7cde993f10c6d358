/*
 * Unchecked exception with only a message, so fetch code can raise it without a throws clause.
 */
package io.confluent.catalog.web.graphql.schema.timeout;

/**
 * Completes a data fetch that ran longer than the maximum query duration.
 */
public class QueryTimeoutException extends RuntimeException {
  public QueryTimeoutException(String message) {
    super(message);
  }
}
