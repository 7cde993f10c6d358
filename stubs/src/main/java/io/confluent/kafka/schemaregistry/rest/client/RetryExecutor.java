/*
 * Stand-in for the schema registry's retrier of calls to the registry that fail for a passing
 * reason (an I/O error or a server-side error).
 */
package io.confluent.kafka.schemaregistry.rest.client;

import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.concurrent.Callable;

public class RetryExecutor {

  private final int maxRetries;
  private final int retriesWaitMs;

  public RetryExecutor(int maxRetries, int retriesWaitMs) {
    this.maxRetries = maxRetries;
    this.retriesWaitMs = retriesWaitMs;
  }

  /**
   * Calls the callable, and again up to maxRetries times, retriesWaitMs apart, while it fails with
   * an IOException or a RestClientException with a 5xx status; other failures end it at once.
   */
  public <T> T retry(Callable<T> callable) throws IOException, RestClientException {
    for (int attempt = 0; ; attempt++) {
      try {
        return callable.call();
      } catch (IOException | RestClientException e) {
        boolean passing = !(e instanceof RestClientException)
            || ((RestClientException) e).getStatus() >= 500;
        if (!passing || attempt >= maxRetries) {
          throw e;
        }
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      try {
        Thread.sleep(retriesWaitMs);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted while waiting to retry", e);
      }
    }
  }
}
