/*
 * Writes registry values as JSON bytes with one reused Jackson mapper; Jackson failures become
 * Kafka SerializationExceptions naming the value.
 */
package io.confluent.catalog.storage.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.catalog.storage.MetadataRegistryValue;

import java.io.IOException;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

public class MetadataRegistryValueSerializer implements Serializer<MetadataRegistryValue<?>> {
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Writes the value as JSON whose "kind" names its subtype. A null value stays null, so a
   * tombstone is written for it.
   */
  @Override
  public byte[] serialize(String topic, MetadataRegistryValue<?> value)
      throws SerializationException {
    if (value == null) {
      return null;
    }
    try {
      // Jackson writes the value's runtime subtype, so the fields of a subclass such as TagValue
      // are included.
      return objectMapper.writeValueAsBytes(value);
    } catch (IOException e) {
      throw new SerializationException("Error while serializing metadata value " + value, e);
    }
  }
}
