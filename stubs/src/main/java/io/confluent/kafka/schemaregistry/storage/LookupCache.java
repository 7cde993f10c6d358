/*
 * Stand-in for the schema registry's lookup cache: the store's records by key, with the indexes
 * a registry needs (schema content to id, id to the subject versions using it).
 */
package io.confluent.kafka.schemaregistry.storage;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;
import io.confluent.kafka.schemaregistry.storage.exceptions.StoreException;
import io.kcache.Cache;
import io.kcache.KeyValueIterator;
import io.kcache.utils.InMemoryCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class LookupCache<K extends SchemaRegistryKey, V extends SchemaRegistryValue> {

  private final Cache<K, V> store = new InMemoryCache<>();
  private final Map<String, Integer> idsByContent = new ConcurrentHashMap<>();
  private final Map<Integer, SchemaValue> schemasById = new ConcurrentHashMap<>();
  private final Map<Integer, Map<String, Integer>> subjectVersionsById = new ConcurrentHashMap<>();
  private volatile int maxId;

  /**
   * The records by key; the Kafka store writes into it as it reads the topic.
   */
  Cache<K, V> store() {
    return store;
  }

  public V get(K key) {
    return store.get(key);
  }

  /**
   * Versions from key1 to key2, both included, in version order.
   */
  public CloseableIterator<V> getAll(K key1, K key2) throws StoreException {
    KeyValueIterator<K, V> iter;
    try {
      iter = store.range(key1, true, key2, true);
    } catch (RuntimeException e) {
      throw new StoreException("Could not read the store", e);
    }
    return new CloseableIterator<V>() {
      @Override
      public boolean hasNext() {
        return iter.hasNext();
      }

      @Override
      public V next() {
        return iter.next().value;
      }

      @Override
      public void close() {
        iter.close();
      }
    };
  }

  /**
   * Subjects whose name starts with the prefix and that have a version; with lookupDeleted false,
   * a version that is not deleted.
   */
  public Set<String> subjects(String prefix, boolean lookupDeleted) {
    Set<String> subjects = new TreeSet<>();
    for (V value : store.values()) {
      if (value instanceof SchemaValue) {
        SchemaValue schema = (SchemaValue) value;
        if (schema.getSubject().startsWith(prefix) && (lookupDeleted || !schema.isDeleted())) {
          subjects.add(schema.getSubject());
        }
      }
    }
    return subjects;
  }

  /**
   * The id of a schema with the same type, text, references, metadata and rule set, and every
   * subject version registered with it; null if none.
   */
  public SchemaIdAndSubjects schemaIdAndSubjects(Schema schema) {
    Integer id = idsByContent.get(contentOf(schema));
    if (id == null) {
      return null;
    }
    Map<String, Integer> versions = subjectVersionsById.getOrDefault(id, Collections.emptyMap());
    return new SchemaIdAndSubjects(id, new TreeMap<>(versions));
  }

  public SchemaValue schemaById(int id) {
    return schemasById.get(id);
  }

  public Map<String, Integer> subjectVersionsById(int id) {
    return subjectVersionsById.getOrDefault(id, Collections.emptyMap());
  }

  public int maxId() {
    return maxId;
  }

  /**
   * Keeps the indexes in step with a record the store has read.
   */
  void update(K key, V value, V oldValue) {
    if (value instanceof SchemaValue) {
      SchemaValue schema = (SchemaValue) value;
      int id = schema.getId();
      idsByContent.putIfAbsent(contentOf(schema.toSchemaEntity()), id);
      schemasById.putIfAbsent(id, schema);
      subjectVersionsById.computeIfAbsent(id, i -> new ConcurrentHashMap<>())
          .put(schema.getSubject(), schema.getVersion());
      maxId = Math.max(maxId, id);
    } else if (value == null && oldValue instanceof SchemaValue) {
      SchemaValue schema = (SchemaValue) oldValue;
      Map<String, Integer> versions = subjectVersionsById.get(schema.getId());
      if (versions != null) {
        versions.remove(schema.getSubject(), schema.getVersion());
      }
    }
  }

  private static String contentOf(Schema schema) {
    try {
      return JacksonMapper.INSTANCE.writeValueAsString(Arrays.asList(schema.getSchemaType(),
          schema.getSchema(), schema.getReferences(), schema.getMetadata(), schema.getRuleSet()));
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Schema cannot be written as JSON", e);
    }
  }
}
