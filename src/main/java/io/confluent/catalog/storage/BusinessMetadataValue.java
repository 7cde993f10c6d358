/*
 * Pairs an old and a new BusinessMetadata with delta and batch flags and a timestamp, passing them
 * to the superclass under the fixed kind BUSINESS_METADATA. Jackson builds it from old, new,
 * isDelta, isBatch and ts, ignoring unknown properties.
 */
package io.confluent.catalog.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.catalog.model.instance.BusinessMetadata;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BusinessMetadataValue extends MetadataRegistryValue<BusinessMetadata> {

  public BusinessMetadataValue(
      @JsonProperty("old") BusinessMetadata oldValue,
      @JsonProperty("new") BusinessMetadata newValue,
      @JsonProperty("isDelta") boolean isDelta,
      @JsonProperty("isBatch") boolean isBatch,
      @JsonProperty("ts") long timestamp) {
    super(MetadataRegistryKind.BUSINESS_METADATA, oldValue, newValue, isDelta, isBatch, timestamp);
  }

}
