/*
 * Converts registry values to and from JSON for storage in Kafka. Writing is delegated to
 * MetadataRegistryValueSerializer; reading is done here with Jackson into the abstract
 * MetadataRegistryValue, whose own JSON type settings choose the concrete subtype.
 */
package io.confluent.catalog.storage.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.catalog.storage.MetadataRegistryValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Registry values as JSON. Reading picks the subtype from the "kind" property; a tombstone reads
 * as null.
 */
public class MetadataRegistryValueSerde implements Serde<MetadataRegistryValue<?>> {
  private final ObjectMapper objectMapper = new ObjectMapper();
  private final Serializer<MetadataRegistryValue<?>> serializer =
      new MetadataRegistryValueSerializer();

  @Override
  public Serializer<MetadataRegistryValue<?>> serializer() {
    return serializer;
  }

  @Override
  public Deserializer<MetadataRegistryValue<?>> deserializer() {
    return (topic, value) -> {
      // A null payload is a tombstone and comes back as null without reaching Jackson.
      if (value == null) {
        return null;
      }
      try {
        return objectMapper.readValue(value, MetadataRegistryValue.class);
      } catch (IOException e) {
        // The raw bytes are decoded as UTF-8 into the exception message so the bad record can be
        // seen.
        throw new SerializationException("Error while deserializing metadata value "
            + new String(value, StandardCharsets.UTF_8), e);
      }
    };
  }
}
