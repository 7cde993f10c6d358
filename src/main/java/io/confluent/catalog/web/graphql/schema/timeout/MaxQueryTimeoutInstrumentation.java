/*
 * Graphql-java instrumentation that puts a time limit on non-trivial field fetches. createState
 * gives each execution its own MaxQueryInstrumentationState. instrumentDataFetcher then subtracts
 * the time that state reports from maxDuration, and hands the rest, together with the executor, to
 * TimeoutAsyncDataFetcher.timeoutAsync to wrap the fetcher.
 */
package io.confluent.catalog.web.graphql.schema.timeout;

import graphql.execution.instrumentation.InstrumentationState;
import graphql.execution.instrumentation.SimplePerformantInstrumentation;
import graphql.execution.instrumentation.parameters.InstrumentationCreateStateParameters;
import graphql.execution.instrumentation.parameters.InstrumentationFieldFetchParameters;
import graphql.schema.DataFetcher;

import java.util.concurrent.Executor;

/**
 * Bounds the duration of a whole query: each field is fetched on the executor and fails with a
 * QueryTimeoutException once the time left to the query, counted from its
 * MaxQueryInstrumentationState, has run out.
 */
public class MaxQueryTimeoutInstrumentation extends SimplePerformantInstrumentation {
  private final long maxDuration;
  private final Executor executor;

  public MaxQueryTimeoutInstrumentation(long maxDuration, Executor executor) {
    this.maxDuration = maxDuration;
    this.executor = executor;
  }

  /**
   * Graphql-java calls this once per execution, so concurrent queries never share a state.
   */
  @Override
  public InstrumentationState createState(InstrumentationCreateStateParameters parameters) {
    return new MaxQueryInstrumentationState();
  }

  /**
   * Property reads of plain values (trivial fetchers) are left as they are.
   */
  @Override
  public DataFetcher<?> instrumentDataFetcher(DataFetcher<?> dataFetcher,
                                              InstrumentationFieldFetchParameters parameters,
                                              InstrumentationState state) {
    // Returned as is, these fetchers stay on the calling thread and are not subject to the limit.
    if (parameters.isTrivialDataFetcher()) {
      return dataFetcher;
    }
    // Computed when each field is instrumented, so fields reached later get less time. The
    // remainder can be zero or negative and is passed on unchanged. maxDuration and getTime must
    // use the same unit.
    long timeLeft = maxDuration - ((MaxQueryInstrumentationState) state).getTime();
    return TimeoutAsyncDataFetcher.timeoutAsync(dataFetcher, executor, timeLeft);
  }
}
