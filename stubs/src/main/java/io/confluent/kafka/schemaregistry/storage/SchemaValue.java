/*
 * Stand-in for the schema registry's record of one subject version: the schema text, its type,
 * references, metadata and rule set, its id and whether it is soft-deleted.
 */
package io.confluent.kafka.schemaregistry.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SchemaValue extends SchemaRegistryValue {

  private final String subject;
  private final Integer version;
  private final Integer id;
  private final String schemaType;
  private final List<SchemaReference> references;
  private final Metadata metadata;
  private final RuleSet ruleSet;
  private final String schema;
  private final boolean deleted;

  @JsonCreator
  public SchemaValue(@JsonProperty("subject") String subject,
                     @JsonProperty("version") Integer version,
                     @JsonProperty("id") Integer id,
                     @JsonProperty("schemaType") String schemaType,
                     @JsonProperty("references") List<SchemaReference> references,
                     @JsonProperty("metadata") Metadata metadata,
                     @JsonProperty("ruleSet") RuleSet ruleSet,
                     @JsonProperty("schema") String schema,
                     @JsonProperty("deleted") boolean deleted) {
    this.subject = subject;
    this.version = version;
    this.id = id;
    this.schemaType = schemaType;
    this.references = references;
    this.metadata = metadata;
    this.ruleSet = ruleSet;
    this.schema = schema;
    this.deleted = deleted;
  }

  /**
   * The same version, marked soft-deleted.
   */
  public SchemaValue asDeleted() {
    return new SchemaValue(subject, version, id, schemaType, references, metadata, ruleSet,
        schema, true);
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

  @JsonProperty("deleted")
  public boolean isDeleted() {
    return deleted;
  }

  public Schema toSchemaEntity() {
    return new Schema(subject, version, id, schemaType, references, metadata, ruleSet, schema);
  }

  @Override
  public String toString() {
    return "{subject=" + subject + ",version=" + version + ",id=" + id + ",deleted=" + deleted
        + "}";
  }
}
