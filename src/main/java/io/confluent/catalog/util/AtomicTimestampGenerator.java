/*
 * Issues strictly increasing microsecond timestamps from a Clock, using a compare-and-set loop
 * that retries until no other thread has moved the last value.
 */
package io.confluent.catalog.util;

import java.util.concurrent.atomic.AtomicLong;

public class AtomicTimestampGenerator {
  private Clock clock;
  private AtomicLong lastRef = new AtomicLong(0);

  public AtomicTimestampGenerator(Clock clock) {
    this.clock = clock;
  }

  public long next() {
    long last, next;
    do {
      last = lastRef.get();
      next = computeNext(last);
    }
    while (!lastRef.compareAndSet(last, next));
    return next;
  }

  private long computeNext(long last) {
    long currentTick = clock.currentTimeMicros();
    // If the clock has not passed the last value, the last value plus one is used instead: last
    // 5000 with clock 5000 gives 5001.
    if (last >= currentTick) {
      return last + 1;
    }
    return currentTick;
  }
}
