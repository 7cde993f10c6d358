/*
 * Pairs an old and a new AtlasEntity.AtlasEntityWithExtInfo with delta and batch flags and a
 * timestamp, passing them to the superclass under the fixed kind ENTITY. Jackson builds it from
 * old, new, isDelta, isBatch and ts, ignoring unknown properties.
 */
package io.confluent.catalog.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.atlas.model.instance.AtlasEntity;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntityValue extends MetadataRegistryValue<AtlasEntity.AtlasEntityWithExtInfo> {

  public EntityValue(
      @JsonProperty("old") AtlasEntity.AtlasEntityWithExtInfo oldValue,
      @JsonProperty("new") AtlasEntity.AtlasEntityWithExtInfo newValue,
      @JsonProperty("isDelta") boolean isDelta,
      @JsonProperty("isBatch") boolean isBatch,
      @JsonProperty("ts") long timestamp) {
    super(MetadataRegistryKind.ENTITY, oldValue, newValue, isDelta, isBatch, timestamp);
  }

}
