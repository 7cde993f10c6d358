/*
 * Holds two values of any types together; both are set once and either may be null.
 */
package io.confluent.catalog.util;

/**
 * An immutable pair of a key and a value, e.g. a Kafka key-value record and its headers.
 */
public class Pair<K, V> {
  private final K key;
  private final V value;

  public Pair(K key, V value) {
    this.key = key;
    this.value = value;
  }

  public K getKey() {
    return key;
  }

  public V getValue() {
    return value;
  }
}
