/*
 * Stand-in for the schema registry's Avro schema: parsed with org.apache.avro; the canonical
 * string is Avro's compact JSON form. Tags are "confluent:tags" arrays on records and fields; a
 * record is addressed by its name or full name, a field by "<record>.<field>".
 */
package io.confluent.kafka.schemaregistry.avro;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaEntity;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaEntity.EntityType;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.Schema;

public class AvroSchema implements ParsedSchema {

  public static final String TYPE = "AVRO";

  private final Schema schemaObj;
  private final List<Schema> referencedSchemas;
  private final List<SchemaReference> references;
  private final Map<String, String> resolvedReferences;
  private final Metadata metadata;
  private final RuleSet ruleSet;
  private final Integer version;

  public AvroSchema(String schemaString) {
    this(schemaString, Collections.emptyList(), Collections.emptyMap(), null, null, null);
  }

  /**
   * The referenced schema texts are parsed first, so the schema can use the types they name.
   */
  public AvroSchema(String schemaString, List<SchemaReference> references,
                    Map<String, String> resolvedReferences, Metadata metadata,
                    RuleSet ruleSet, Integer version) {
    Schema.Parser parser = new Schema.Parser();
    this.referencedSchemas = new ArrayList<>();
    for (String referenced : resolvedReferences.values()) {
      referencedSchemas.add(parser.parse(referenced));
    }
    this.schemaObj = parser.parse(schemaString);
    this.references = references;
    this.resolvedReferences = resolvedReferences;
    this.metadata = metadata;
    this.ruleSet = ruleSet;
    this.version = version;
  }

  public Schema rawSchema() {
    return schemaObj;
  }

  @Override
  public String schemaType() {
    return TYPE;
  }

  @Override
  public String name() {
    return schemaObj.getFullName();
  }

  /**
   * Avro's compact JSON; types taken from references are named, not repeated.
   */
  @Override
  public String canonicalString() {
    return schemaObj.toString(referencedSchemas, false);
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
    walk(toJson(), null, (node, type, paths) -> tags.addAll(tagsOf(node)));
    return tags;
  }

  @Override
  public AvroSchema copy(Integer version) {
    return new AvroSchema(canonicalString(), references, resolvedReferences, metadata, ruleSet,
        version);
  }

  @Override
  public AvroSchema copy(Metadata metadata, RuleSet ruleSet) {
    return new AvroSchema(canonicalString(), references, resolvedReferences, metadata, ruleSet,
        version);
  }

  /**
   * Existing tags keep their place; added ones follow in the order given. A record or field left
   * without tags loses its "confluent:tags" property.
   */
  @Override
  public AvroSchema copy(Map<SchemaEntity, Set<String>> tagsToAdd,
                         Map<SchemaEntity, Set<String>> tagsToRemove) {
    JsonNode json = toJson();
    walk(json, null, (node, type, paths) -> {
      Set<String> tags = tagsOf(node);
      apply(tagsToAdd, type, paths, tags, true);
      apply(tagsToRemove, type, paths, tags, false);
      if (tags.isEmpty()) {
        node.remove(TAGS);
      } else {
        ArrayNode array = node.putArray(TAGS);
        tags.forEach(array::add);
      }
    });
    return new AvroSchema(json.toString(), references, resolvedReferences, metadata, ruleSet,
        version);
  }

  private static void apply(Map<SchemaEntity, Set<String>> change, EntityType type,
                            Set<String> paths, Set<String> tags, boolean add) {
    if (change == null) {
      return;
    }
    change.forEach((entity, names) -> {
      if (entity.getEntityType() == type && paths.contains(entity.getEntityPath())) {
        if (add) {
          tags.addAll(names);
        } else {
          tags.removeAll(names);
        }
      }
    });
  }

  private JsonNode toJson() {
    try {
      return JacksonMapper.INSTANCE.readTree(canonicalString());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static Set<String> tagsOf(JsonNode node) {
    Set<String> tags = new LinkedHashSet<>();
    node.path(TAGS).forEach(tag -> tags.add(tag.asText()));
    return tags;
  }

  private interface TagVisitor {
    void visit(ObjectNode node, EntityType type, Set<String> paths);
  }

  /**
   * Visits every record and field of the schema JSON with the paths that address it.
   */
  private static void walk(JsonNode node, String namespace, TagVisitor visitor) {
    if (node.isArray()) {
      node.forEach(n -> walk(n, namespace, visitor));
      return;
    }
    if (!node.isObject()) {
      return;
    }
    String type = node.path("type").asText();
    if ("record".equals(type) || "error".equals(type)) {
      String name = node.path("name").asText();
      String ns = node.has("namespace") ? node.get("namespace").asText() : namespace;
      String fullName = name.contains(".") || ns == null || ns.isEmpty() ? name : ns + "." + name;
      int dot = fullName.lastIndexOf('.');
      Set<String> names = new LinkedHashSet<>();
      names.add(fullName.substring(dot + 1));
      names.add(fullName);
      visitor.visit((ObjectNode) node, EntityType.SR_RECORD, names);
      String childNamespace = dot < 0 ? null : fullName.substring(0, dot);
      for (JsonNode field : node.path("fields")) {
        Set<String> paths = new LinkedHashSet<>();
        names.forEach(n -> paths.add(n + "." + field.path("name").asText()));
        visitor.visit((ObjectNode) field, EntityType.SR_FIELD, paths);
        walk(field.path("type"), childNamespace, visitor);
      }
    } else if ("array".equals(type)) {
      walk(node.path("items"), namespace, visitor);
    } else if ("map".equals(type)) {
      walk(node.path("values"), namespace, visitor);
    }
  }
}
