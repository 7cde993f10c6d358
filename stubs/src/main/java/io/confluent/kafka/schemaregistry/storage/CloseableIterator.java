/*
 * Stand-in for the schema registry's iterator over store values that holds a resource.
 */
package io.confluent.kafka.schemaregistry.storage;

import java.io.Closeable;
import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T>, Closeable {

  @Override
  void close();
}
