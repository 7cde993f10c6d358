package io.confluent.catalog.util;

public class JavaClock implements Clock {
  @Override
  public long currentTimeMicros() {
    // Resolution is only milliseconds: 1234 ms gives 1234000, so the last three digits are always
    // zero.
    return System.currentTimeMillis() * 1000;
  }
}
