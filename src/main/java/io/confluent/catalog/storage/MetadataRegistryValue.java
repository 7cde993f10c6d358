/*
 * Generic envelope for catalog metadata registry records: a kind, optional old and new payloads of
 * type T, delta and batch flags, and a timestamp. When reading JSON, Jackson reads the "kind"
 * property to choose the concrete subclass, so "TAG_DEF" yields a TagDefValue. Each field maps to
 * a fixed JSON name, such as "old", "new" or "ts". Each subclass fixes the kind and the payload
 * type, and equality and hashing cover every field.
 */
package io.confluent.catalog.storage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

/**
 * EXISTING_PROPERTY means the type id is the same "kind" property that getKind writes, and Jackson
 * adds no separate one. A written kind must therefore match one of the names listed below, or the
 * JSON cannot be read back.
 */
@JsonTypeInfo(
  use = JsonTypeInfo.Id.NAME,
  include = JsonTypeInfo.As.EXISTING_PROPERTY,
  property = "kind"
)
@JsonSubTypes({
  @JsonSubTypes.Type(value = EntityValue.class, name = "ENTITY"),
  @JsonSubTypes.Type(value = TagValue.class, name = "TAG"),
  @JsonSubTypes.Type(value = TagDefValue.class, name = "TAG_DEF"),
  @JsonSubTypes.Type(value = BusinessMetadataValue.class, name = "BUSINESS_METADATA"),
  @JsonSubTypes.Type(value = BusinessMetadataDefValue.class, name = "BUSINESS_METADATA_DEF")
})
abstract public class MetadataRegistryValue<T> {
  private MetadataRegistryKind kind;
  private T oldValue;
  private T newValue;
  private boolean isDelta;
  private boolean isBatch;
  private long timestamp;

  public MetadataRegistryValue(@JsonProperty("kind") MetadataRegistryKind kind,
                               @JsonProperty("old") T oldValue,
                               @JsonProperty("new") T newValue,
                               @JsonProperty("isDelta") boolean isDelta,
                               @JsonProperty("isBatch") boolean isBatch,
                               @JsonProperty("ts") long timestamp) {
    this.kind = kind;
    this.oldValue = oldValue;
    this.newValue = newValue;
    this.isDelta = isDelta;
    this.isBatch = isBatch;
    this.timestamp = timestamp;
  }

  // For values that carry only a new value, such as an entity snapshot.
  public MetadataRegistryValue(MetadataRegistryKind kind, T newValue, long timestamp) {
    // The old payload is left null and both flags are false, so only the new payload and the
    // timestamp carry data.
    this(kind, null, newValue, false, false, timestamp);
  }

  @JsonProperty("kind")
  public MetadataRegistryKind getKind() {
    return kind;
  }

  @JsonProperty("kind")
  public void setKind(MetadataRegistryKind kind) {
    this.kind = kind;
  }

  @JsonProperty("old")
  public T getOldValue() {
    return oldValue;
  }

  @JsonProperty("old")
  public void setOldValue(T oldValue) {
    this.oldValue = oldValue;
  }

  @JsonProperty("new")
  public T getNewValue() {
    return newValue;
  }

  @JsonProperty("new")
  public void setNewValue(T newValue) {
    this.newValue = newValue;
  }

  @JsonProperty("isDelta")
  public boolean isDelta() {
    return isDelta;
  }

  @JsonProperty("isDelta")
  public void setDelta(boolean delta) {
    isDelta = delta;
  }

  @JsonProperty("isBatch")
  public boolean isBatch() {
    return isBatch;
  }

  @JsonProperty("isBatch")
  public void setBatch(boolean batch) {
    isBatch = batch;
  }

  @JsonProperty("ts")
  public long getTimestamp() {
    return timestamp;
  }

  @JsonProperty("ts")
  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing classes rather than using instanceof means values of two different subclasses are
    // never equal, even when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MetadataRegistryValue<?> that = (MetadataRegistryValue<?>) o;
    return kind == that.kind
        && Objects.equals(oldValue, that.oldValue)
        && Objects.equals(newValue, that.newValue)
        && isDelta == that.isDelta
        && isBatch == that.isBatch
        && timestamp == that.timestamp;
  }

  @Override
  public int hashCode() {
    return Objects.hash(kind, oldValue, newValue, isDelta, isBatch, timestamp);
  }

  @Override
  public String toString() {
    return "MetadataRegistryValue{"
      + "kind=" + kind
      + ", oldValue=" + oldValue
      + ", newValue=" + newValue
      + ", isDelta=" + isDelta
      + ", isBatch=" + isBatch
      + ", timestamp=" + timestamp
      + '}';
  }
}
