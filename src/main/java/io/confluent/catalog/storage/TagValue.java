/*
 * A registry value for tag changes, holding the tag before and after the change with the delta,
 * batch and timestamp fields, built from JSON through the constructor's property names.
 */
package io.confluent.catalog.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.catalog.model.instance.Tag;

/**
 * Same JSON layout as the other registry values: "old", "new", "isDelta", "isBatch", "ts".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TagValue extends MetadataRegistryValue<Tag> {

  public TagValue(
      @JsonProperty("old") Tag oldValue,
      @JsonProperty("new") Tag newValue,
      @JsonProperty("isDelta") boolean isDelta,
      @JsonProperty("isBatch") boolean isBatch,
      @JsonProperty("ts") long timestamp) {
    // The kind is always TAG; a delete carries the old tag and no new one.
    super(MetadataRegistryKind.TAG, oldValue, newValue, isDelta, isBatch, timestamp);
  }

}
