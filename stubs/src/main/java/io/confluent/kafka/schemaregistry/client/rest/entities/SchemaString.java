/*
 * Stand-in for the schema registry's answer to a lookup of a schema by id.
 */
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * This stub carries only the type, the schema text and the references; the registry's SchemaString
 * also carries metadata and a rule set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SchemaString {

  private final String schemaType;
  private final String schemaString;
  private final List<SchemaReference> references;

  @JsonCreator
  public SchemaString(@JsonProperty("schemaType") String schemaType,
                      @JsonProperty("schema") String schemaString,
                      @JsonProperty("references") List<SchemaReference> references) {
    this.schemaType = schemaType;
    this.schemaString = schemaString;
    this.references = references;
  }

  @JsonProperty("schemaType")
  public String getSchemaType() {
    return schemaType;
  }

  @JsonProperty("schema")
  public String getSchemaString() {
    return schemaString;
  }

  @JsonProperty("references")
  public List<SchemaReference> getReferences() {
    return references;
  }
}
