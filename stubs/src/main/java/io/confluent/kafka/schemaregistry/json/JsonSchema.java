/*
 * Stand-in for the schema registry's JSON schema: parsed with Jackson; the canonical string is
 * the compact JSON text. Tags are the "confluent:tags" arrays anywhere in the schema.
 */
package io.confluent.kafka.schemaregistry.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaEntity;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonSchema implements ParsedSchema {

  public static final String TYPE = "JSON";

  private final JsonNode jsonNode;
  private final List<SchemaReference> references;
  private final Metadata metadata;
  private final RuleSet ruleSet;
  private final Integer version;

  public JsonSchema(String schemaString) {
    this(schemaString, Collections.emptyList(), null, null, null);
  }

  public JsonSchema(String schemaString, List<SchemaReference> references, Metadata metadata,
                    RuleSet ruleSet, Integer version) {
    try {
      this.jsonNode = JacksonMapper.INSTANCE.readTree(schemaString);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Invalid JSON schema: " + e.getOriginalMessage(), e);
    }
    this.references = references;
    this.metadata = metadata;
    this.ruleSet = ruleSet;
    this.version = version;
  }

  public JsonNode rawSchema() {
    // Gives the Jackson tree, the same object as toJsonNode, unlike the public class, whose raw
    // schema is a loaded validator schema rather than a JSON tree.
    return jsonNode;
  }

  public JsonNode toJsonNode() {
    return jsonNode;
  }

  @Override
  public String schemaType() {
    return TYPE;
  }

  /**
   * The schema's title, or null when it has none.
   */
  @Override
  public String name() {
    return jsonNode.path("title").textValue();
  }

  @Override
  public String canonicalString() {
    return jsonNode.toString();
  }

  @Override
  public List<SchemaReference> references() {
    return references;
  }

  @Override
  public Metadata metadata() {
    return metadata;
  }

  @Override
  public RuleSet ruleSet() {
    return ruleSet;
  }

  @Override
  public Integer version() {
    return version;
  }

  @Override
  public Set<String> tags() {
    Set<String> tags = new LinkedHashSet<>();
    for (JsonNode array : jsonNode.findValues(TAGS)) {
      array.forEach(tag -> tags.add(tag.asText()));
    }
    return tags;
  }

  @Override
  public JsonSchema copy(Integer version) {
    return new JsonSchema(canonicalString(), references, metadata, ruleSet, version);
  }

  @Override
  public JsonSchema copy(Metadata metadata, RuleSet ruleSet) {
    return new JsonSchema(canonicalString(), references, metadata, ruleSet, version);
  }

  /**
   * Editing tags is done for Avro schemas only in this stand-in.
   */
  @Override
  public JsonSchema copy(Map<SchemaEntity, Set<String>> tagsToAdd,
                         Map<SchemaEntity, Set<String>> tagsToRemove) {
    // The public JsonSchema does edit tags here, adding and removing names in the confluent:tags
    // arrays of the addressed records and fields; this stub always throws instead.
    throw new IllegalArgumentException("Tags of JSON schemas cannot be edited");
  }
}
