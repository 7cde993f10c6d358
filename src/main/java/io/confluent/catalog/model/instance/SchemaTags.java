/*
 * Pairs a schema entity with the tag names on it as a JSON value. Jackson builds it through the
 * annotated constructor, leaves out null fields when writing and ignores unknown properties when
 * reading, so a body without "tags" gives a null list rather than an error.
 */
package io.confluent.catalog.model.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaEntity;

import java.util.List;

/**
 * The tag names for one record or field of a schema.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchemaTags {

  private final SchemaEntity schemaEntity;
  /**
   * Kept exactly as passed: the list is neither copied nor checked, and may be null.
   */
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

  @Override
  public String toString() {
    return "SchemaTags{schemaEntity=" + schemaEntity + ", tags=" + tags + '}';
  }
}
