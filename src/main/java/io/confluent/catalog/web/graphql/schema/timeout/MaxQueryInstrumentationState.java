/*
 * Records its creation time and reports the milliseconds elapsed since then as graphql-java
 * instrumentation state.
 */
package io.confluent.catalog.web.graphql.schema.timeout;

import graphql.execution.instrumentation.InstrumentationState;

public class MaxQueryInstrumentationState implements InstrumentationState {
  private final long startTime = System.currentTimeMillis();

  public Long getTime() {
    return System.currentTimeMillis() - startTime;
  }
}
