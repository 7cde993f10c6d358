/*
 * Stand-in for the schema registry's address of a record or field inside a schema.
 */
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

public class SchemaEntity {

  /**
   * The entity types, written in JSON by their lower-case catalog type names.
   */
  public enum EntityType {
    SR_RECORD("sr_record"),
    SR_FIELD("sr_field");

    private final String symbol;

    EntityType(String symbol) {
      this.symbol = symbol;
    }

    @JsonValue
    public String symbol() {
      return symbol;
    }

    /**
     * The type of the given symbol, or null when none has it.
     */
    @JsonCreator
    public static EntityType get(String symbol) {
      for (EntityType type : values()) {
        if (type.symbol.equalsIgnoreCase(symbol)) {
          return type;
        }
      }
      return null;
    }
  }

  private final String entityPath;
  private final EntityType entityType;

  @JsonCreator
  public SchemaEntity(@JsonProperty("entityPath") String entityPath,
                      @JsonProperty("entityType") EntityType entityType) {
    this.entityPath = entityPath;
    this.entityType = entityType;
  }

  @JsonProperty("entityPath")
  public String getEntityPath() {
    return entityPath;
  }

  @JsonProperty("entityType")
  public EntityType getEntityType() {
    return entityType;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SchemaEntity)) {
      return false;
    }
    SchemaEntity that = (SchemaEntity) o;
    return Objects.equals(entityPath, that.entityPath) && entityType == that.entityType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(entityPath, entityType);
  }
}
