/*
 * Stand-in for the schema registry's store listener, named in kafkastore.update.handlers.
 */
package io.confluent.kafka.schemaregistry.storage;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.TopicPartition;

public interface SchemaUpdateHandler extends Configurable, Closeable {

  /**
   * Called for each record the store reads, with the value it replaces (null if none).
   */
  void handleUpdate(SchemaRegistryKey key, SchemaRegistryValue value,
                    SchemaRegistryValue oldValue, TopicPartition tp, long offset, long timestamp);

  /**
   * Called once the store has read every record present at start.
   */
  default void cacheInitialized(Map<TopicPartition, Long> checkpoints) {
  }

  @Override
  default void close() throws IOException {
  }
}
