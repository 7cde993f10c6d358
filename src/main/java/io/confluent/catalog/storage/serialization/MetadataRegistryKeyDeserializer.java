/*
 * Kafka deserializer that parses record key bytes as JSON into a MetadataRegistryKey through one
 * shared Jackson ObjectMapper; configure accepts any settings and ignores them.
 */
package io.confluent.catalog.storage.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.catalog.storage.MetadataRegistryKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

public class MetadataRegistryKeyDeserializer implements Deserializer<MetadataRegistryKey> {
  private final ObjectMapper objectMapper = new ObjectMapper();

  public MetadataRegistryKeyDeserializer() {
  }

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
  }

  @Override
  public MetadataRegistryKey deserialize(String topic, byte[] key) throws SerializationException {
    try {
      return objectMapper.readValue(key, MetadataRegistryKey.class);
    } catch (IOException e) {
      // Any Jackson read failure becomes Kafka's unchecked SerializationException, and the message
      // shows the raw key decoded as UTF-8.
      throw new SerializationException(
        "Error while deserializing metadata key " + new String(key, StandardCharsets.UTF_8), e);
    }
  }
}
