/*
 * Stand-in for the schema registry's tag names for one record or field of a schema.
 */
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SchemaTags {

  private final SchemaEntity schemaEntity;
  private final List<String> tags;

  @JsonCreator
  public SchemaTags(@JsonProperty("schemaEntity") SchemaEntity schemaEntity,
                    @JsonProperty("tags") List<String> tags) {
    this.schemaEntity = schemaEntity;
    this.tags = tags;
  }

  @JsonProperty("schemaEntity")
  public SchemaEntity getSchemaEntity() {
    return schemaEntity;
  }

  @JsonProperty("tags")
  public List<String> getTags() {
    return tags;
  }
}
