/*
 * Registry value for tag definitions. Its creator fixes the kind to TAG_DEF, so an incoming "kind"
 * is used only to choose this class. Null payloads are left out when writing, and unknown JSON
 * properties are skipped when reading.
 */
package io.confluent.catalog.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.catalog.model.typedef.TagDef;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TagDefValue extends MetadataRegistryValue<TagDef> {
  public TagDefValue(@JsonProperty("old") TagDef oldValue,
                     @JsonProperty("new") TagDef newValue,
                     @JsonProperty("isDelta") boolean isDelta,
                     @JsonProperty("isBatch") boolean isBatch,
                     @JsonProperty("ts") long timestamp) {
    super(MetadataRegistryKind.TAG_DEF, oldValue, newValue, isDelta, isBatch, timestamp);
  }
}
