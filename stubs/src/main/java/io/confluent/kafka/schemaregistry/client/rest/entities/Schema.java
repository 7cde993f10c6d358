/*
 * Stand-in for the schema registry's schema as stored under a subject version.
 */
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Unlike the registry's own Schema, this stub overrides neither equals nor hashCode, so two
 * instances with the same fields are equal only if they are the same object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Schema {

  private final String subject;
  private final Integer version;
  private final Integer id;
  private final String schemaType;
  private final List<SchemaReference> references;
  private final Metadata metadata;
  private final RuleSet ruleSet;
  private final String schema;

  @JsonCreator
  public Schema(@JsonProperty("subject") String subject,
                @JsonProperty("version") Integer version,
                @JsonProperty("id") Integer id,
                @JsonProperty("schemaType") String schemaType,
                @JsonProperty("references") List<SchemaReference> references,
                @JsonProperty("metadata") Metadata metadata,
                @JsonProperty("ruleSet") RuleSet ruleSet,
                @JsonProperty("schema") String schema) {
    this.subject = subject;
    this.version = version;
    this.id = id;
    this.schemaType = schemaType;
    this.references = references;
    this.metadata = metadata;
    this.ruleSet = ruleSet;
    this.schema = schema;
  }

  @JsonProperty("subject")
  public String getSubject() {
    return subject;
  }

  @JsonProperty("version")
  public Integer getVersion() {
    return version;
  }

  @JsonProperty("id")
  public Integer getId() {
    return id;
  }

  @JsonProperty("schemaType")
  public String getSchemaType() {
    return schemaType;
  }

  @JsonProperty("references")
  public List<SchemaReference> getReferences() {
    return references;
  }

  @JsonProperty("metadata")
  public Metadata getMetadata() {
    return metadata;
  }

  @JsonProperty("ruleSet")
  public RuleSet getRuleSet() {
    return ruleSet;
  }

  @JsonProperty("schema")
  public String getSchema() {
    return schema;
  }
}
