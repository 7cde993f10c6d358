/*
 * Stand-in for the schema registry's schema metadata: tags by path, properties and the names of
 * sensitive properties, each kept sorted.
 */
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class Metadata {

  private final SortedMap<String, SortedSet<String>> tags;
  private final SortedMap<String, String> properties;
  private final SortedSet<String> sensitive;

  @JsonCreator
  public Metadata(@JsonProperty("tags") Map<String, ? extends Set<String>> tags,
                  @JsonProperty("properties") Map<String, String> properties,
                  @JsonProperty("sensitive") Set<String> sensitive) {
    this.tags = new TreeMap<>();
    if (tags != null) {
      tags.forEach((path, names) -> this.tags.put(path, new TreeSet<>(names)));
    }
    this.properties = properties != null ? new TreeMap<>(properties) : new TreeMap<>();
    this.sensitive = sensitive != null ? new TreeSet<>(sensitive) : new TreeSet<>();
  }

  @JsonProperty("tags")
  public SortedMap<String, SortedSet<String>> getTags() {
    return tags;
  }

  @JsonProperty("properties")
  public SortedMap<String, String> getProperties() {
    return properties;
  }

  @JsonProperty("sensitive")
  public SortedSet<String> getSensitive() {
    return sensitive;
  }

  /**
   * Both merged: tags and sensitive names are united, and a property of newer replaces the same
   * property of older. Either side may be null.
   */
  public static Metadata mergeMetadata(Metadata older, Metadata newer) {
    if (older == null) {
      return newer;
    }
    if (newer == null) {
      return older;
    }
    SortedMap<String, SortedSet<String>> tags = new TreeMap<>();
    older.tags.forEach((path, names) -> tags.put(path, new TreeSet<>(names)));
    newer.tags.forEach((path, names) ->
        tags.computeIfAbsent(path, p -> new TreeSet<>()).addAll(names));
    SortedMap<String, String> properties = new TreeMap<>(older.properties);
    properties.putAll(newer.properties);
    SortedSet<String> sensitive = new TreeSet<>(older.sensitive);
    sensitive.addAll(newer.sensitive);
    return new Metadata(tags, properties, sensitive);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Metadata)) {
      return false;
    }
    Metadata that = (Metadata) o;
    return tags.equals(that.tags) && properties.equals(that.properties)
        && sensitive.equals(that.sensitive);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tags, properties, sensitive);
  }
}
