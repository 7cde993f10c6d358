/*
 * Pairs the key serializer and deserializer so Kafka clients and caches can take one object; the
 * same two instances are returned on every call.
 */
package io.confluent.catalog.storage.serialization;

import io.confluent.catalog.storage.MetadataRegistryKey;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Registry keys as JSON.
 */
public class MetadataRegistryKeySerde implements Serde<MetadataRegistryKey> {
  /**
   * Created once per serde and shared by all its users.
   */
  private final Serializer<MetadataRegistryKey> serializer = new MetadataRegistryKeySerializer();
  private final Deserializer<MetadataRegistryKey> deserializer =
      new MetadataRegistryKeyDeserializer();

  @Override
  public Serializer<MetadataRegistryKey> serializer() {
    return serializer;
  }

  @Override
  public Deserializer<MetadataRegistryKey> deserializer() {
    return deserializer;
  }
}
