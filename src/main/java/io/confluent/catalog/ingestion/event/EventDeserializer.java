/*
 * Kafka deserializer that turns record bytes into MetadataChange Protobuf messages, returning null
 * for a null payload and rethrowing any parse failure as IllegalArgumentException.
 */
package io.confluent.catalog.ingestion.event;

import io.confluent.protobuf.events.catalog.v1.MetadataChange;

import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;

public class EventDeserializer implements Deserializer<MetadataChange> {
  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    // does nothing
  }

  @Override
  public MetadataChange deserialize(String topic, byte[] bytes) {
    try {
      if (bytes == null) {
        return null;
      } else {
        return MetadataChange.parseFrom(bytes);
      }
    } catch (Exception e) {
      // The cause's message is copied into the new message, so the log line shows it even where
      // stack traces are cut.
      throw new IllegalArgumentException("Could not parse Protobuf - " + e.getMessage(), e);
    }
  }

  @Override
  public void close() {
    // nothing to close
  }
}
