/*
 * Maps a JSON schema-metadata request through the registry's shared Jackson mapper. fromJson is
 * the entry point, and the getters expose the parsed request. Properties not declared here are
 * ignored rather than rejected. Only subject, version and tagsToAdd have setters; id,
 * tagsToRemove, metadata and ruleSet can be set only by parsing.
 */
package io.confluent.catalog.model.instance;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to write a new version of a subject's schema: the tags to embed in or remove from
 * its records and fields, and optionally new metadata and a rule set. Absent tag lists are empty;
 * the other fields absent from the JSON stay null. Jackson fills the fields that have no setter
 * directly.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchemaMetadata {

  private String subject;
  /**
   * No setter; a value can only come from the JSON.
   */
  private Integer id;
  private Integer version;
  /**
   * An explicit null in the JSON calls the setter with null, so the list is empty only when the
   * property is absent.
   */
  private List<SchemaTags> tagsToAdd = new ArrayList<>();
  /**
   * Has no setter, so Jackson writes the field directly; an explicit null replaces the empty list.
   */
  private List<SchemaTags> tagsToRemove = new ArrayList<>();
  private Metadata metadata;
  private RuleSet ruleSet;

  public static SchemaMetadata fromJson(String json) throws IOException {
    // Unknown properties are skipped, while malformed JSON or a wrongly typed value throws an
    // IOException.
    return JacksonMapper.INSTANCE.readValue(json, SchemaMetadata.class);
  }

  @JsonProperty("subject")
  public String getSubject() {
    return subject;
  }

  @JsonProperty("subject")
  public void setSubject(String subject) {
    this.subject = subject;
  }

  @JsonProperty("id")
  public Integer getId() {
    return id;
  }

  @JsonProperty("version")
  public Integer getVersion() {
    return version;
  }

  @JsonProperty("version")
  public void setVersion(Integer version) {
    this.version = version;
  }

  @JsonProperty("tagsToAdd")
  public List<SchemaTags> getTagsToAdd() {
    return tagsToAdd;
  }

  @JsonProperty("tagsToAdd")
  public void setTagsToAdd(List<SchemaTags> tagsToAdd) {
    this.tagsToAdd = tagsToAdd;
  }

  @JsonProperty("tagsToRemove")
  public List<SchemaTags> getTagsToRemove() {
    return tagsToRemove;
  }

  @JsonProperty("metadata")
  public Metadata getMetadata() {
    return metadata;
  }

  @JsonProperty("ruleSet")
  public RuleSet getRuleSet() {
    return ruleSet;
  }

  @Override
  public String toString() {
    // Prints every field, nulls included, for logging.
    return "SchemaMetadata{subject='" + subject + "', id=" + id + ", version=" + version
        + ", tagsToAdd=" + tagsToAdd + ", tagsToRemove=" + tagsToRemove
        + ", metadata=" + metadata + ", ruleSet=" + ruleSet + '}';
  }
}
