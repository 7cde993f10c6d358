/*
 * Checks that AtomicTimestampGenerator never repeats a value when the clock does not advance.
 */
package io.confluent.catalog.util;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class AtomicTimestampGeneratorTest {

  @Test
  public void shouldIncrementIfClockDoesNotIncrease() {
    Clock clock = Mockito.mock(Clock.class);
    // The clock reads 1 three times and then 5. The outputs are 1, then 2 and 3 (the previous
    // value plus one), then 5, because the clock has moved past the last value returned.
    Mockito.when(clock.currentTimeMicros()).thenReturn(1L, 1L, 1L, 5L);
    AtomicTimestampGenerator generator = new AtomicTimestampGenerator(clock);

    Assert.assertEquals(1L, generator.next());
    Assert.assertEquals(2L, generator.next());
    Assert.assertEquals(3L, generator.next());
    Assert.assertEquals(5L, generator.next());
  }

}
