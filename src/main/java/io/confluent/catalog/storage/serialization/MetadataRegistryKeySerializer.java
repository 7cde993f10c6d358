/*
 * Turns a registry key into JSON bytes with Jackson, reporting any write failure as Kafka's
 * SerializationException with the key in its message.
 */
package io.confluent.catalog.storage.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.catalog.storage.MetadataRegistryKey;

import java.io.IOException;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

public class MetadataRegistryKeySerializer implements Serializer<MetadataRegistryKey> {
  /**
   * One mapper per serializer, reused for every key.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Writes the key as JSON, the form MetadataRegistryKeyDeserializer reads back.
   */
  @Override
  public byte[] serialize(String topic, MetadataRegistryKey key) throws SerializationException {
    try {
      return objectMapper.writeValueAsBytes(key);
    } catch (IOException e) {
      // Wrapped so Kafka callers see their own exception type; the key's toString goes into the
      // message.
      throw new SerializationException("Error while serializing metadata key " + key, e);
    }
  }
}
