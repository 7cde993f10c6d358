/*
 * Pairs an old and a new AtlasBusinessMetadataDef with delta and batch flags and a timestamp,
 * passing them to the superclass under the fixed kind BUSINESS_METADATA_DEF. Jackson builds it
 * through the constructor from old, new, isDelta, isBatch and ts, ignoring unknown properties.
 */
package io.confluent.catalog.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BusinessMetadataDefValue extends MetadataRegistryValue<AtlasBusinessMetadataDef> {

  public BusinessMetadataDefValue(
      @JsonProperty("old") AtlasBusinessMetadataDef oldValue,
      @JsonProperty("new") AtlasBusinessMetadataDef newValue,
      @JsonProperty("isDelta") boolean isDelta,
      @JsonProperty("isBatch") boolean isBatch,
      @JsonProperty("ts") long timestamp) {
    super(MetadataRegistryKind.BUSINESS_METADATA_DEF, oldValue, newValue, isDelta, isBatch, timestamp);
  }

}
