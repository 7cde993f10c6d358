/*
 * Wraps an EntitySnapshot as a metadata registry value of the entity-snapshot kind, read from and
 * written to JSON under "new" and "ts".
 */
package io.confluent.catalog.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntitySnapshotValue extends MetadataRegistryValue<EntitySnapshot> {
    /**
     * Jackson builds the value through this constructor. The kind is fixed, so only the snapshot
     * and the timestamp come from the JSON.
     */
    public EntitySnapshotValue(
            @JsonProperty("new") final EntitySnapshot newValue,
            @JsonProperty("ts") final long timestamp
    ) {
        super(MetadataRegistryKind.ENTITY_SNAPSHOT, newValue, timestamp);
    }
}
