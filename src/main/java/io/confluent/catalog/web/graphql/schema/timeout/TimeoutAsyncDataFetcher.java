/*
 * Wraps a data fetcher so that its asynchronous result fails with QueryTimeoutException once
 * maxDuration milliseconds pass without completion. get starts the wrapped fetch through
 * AsyncDataFetcher and schedules a timeout on one shared scheduler thread. It then returns
 * whichever of the two futures completes first, and the finished fetch cancels the pending
 * timeout.
 */
package io.confluent.catalog.web.graphql.schema.timeout;

import graphql.schema.AsyncDataFetcher;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimeoutAsyncDataFetcher<T> extends AsyncDataFetcher<T> {
  /**
   * One thread shared by every instance; it only runs the short task that fails a timeout future.
   */
  private static final ScheduledExecutorService TIMEOUT_SCHEDULER = Executors.newScheduledThreadPool(1);
  private final long maxDuration;

  public static <T> AsyncDataFetcher<T> timeoutAsync(DataFetcher<T> wrappedDataFetcher, long maxDuration) {
    return new TimeoutAsyncDataFetcher<>(wrappedDataFetcher, maxDuration);
  }

  public static <T> AsyncDataFetcher<T> timeoutAsync(DataFetcher<T> wrappedDataFetcher, Executor executor, long maxDuration) {
    return new TimeoutAsyncDataFetcher<>(wrappedDataFetcher, executor, maxDuration);
  }

  public TimeoutAsyncDataFetcher(DataFetcher<T> wrappedDataFetcher, long maxDuration) {
    super(wrappedDataFetcher);
    this.maxDuration = maxDuration;
  }

  public TimeoutAsyncDataFetcher(DataFetcher<T> wrappedDataFetcher, Executor executor, long maxDuration) {
    super(wrappedDataFetcher, executor);
    this.maxDuration = maxDuration;
  }

  @Override
  @SuppressWarnings("unchecked")
  public CompletableFuture<T> get(DataFetchingEnvironment environment) {
    CompletableFuture<T> fetchingFuture = super.get(environment);
    CompletableFuture<T> timeoutFuture = new CompletableFuture<>();
    // For example, with maxDuration 5000 a fetch still pending after five seconds finds
    // timeoutFuture failed by this task.
    ScheduledFuture<?> scheduledTimeout = TIMEOUT_SCHEDULER.schedule(() -> {
      timeoutFuture.completeExceptionally(
          new QueryTimeoutException("Maximum query duration of " + maxDuration + " ms exceeded."));
    }, maxDuration, TimeUnit.MILLISECONDS);
    // cancel timeout scheduling when query completes
    fetchingFuture.whenComplete((res, ex) -> scheduledTimeout.cancel(false));
    // anyOf yields a CompletableFuture<Object> holding the first result or exception, hence the
    // unchecked cast; a fetch result arriving after the timeout has won is ignored.
    return (CompletableFuture<T>) CompletableFuture.anyOf(fetchingFuture, timeoutFuture);
  }
}
