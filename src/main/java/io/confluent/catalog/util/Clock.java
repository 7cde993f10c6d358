/*
 * Source of the current time in microseconds, used by AtomicTimestampGenerator.
 */
package io.confluent.catalog.util;

public interface Clock {
  long currentTimeMicros();
}
