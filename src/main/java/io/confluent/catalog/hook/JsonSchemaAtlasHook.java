package io.confluent.catalog.hook;

import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.json.JsonSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.atlas.model.instance.AtlasEntity;

/**
 * The entities of a JSON schema. An object with properties is a record, an object whose
 * additionalProperties is a schema a map, and "oneOf", "anyOf" and "allOf" are combined types. The
 * root and each local definition ("#/definitions/X" or "#/$defs/X") are named types of the schema:
 * the root by its title ("" without one), a definition by its key. Titles and descriptions give
 * names and docs, and "confluent:tags" on a record or property gives its tags.
 */
public class JsonSchemaAtlasHook extends AbstractSchemaAtlasHook<JsonNode> {
  private static final String REF_PREFIX = "#/";

  @Override
  protected String schemaType() {
    return JsonSchema.TYPE;
  }

  @Override
  protected String schemaName(JsonNode schema) {
    return schema.path("title").asText("");
  }

  @Override
  protected void addTypes(SchemaEntities entities, JsonNode schema) {
    String name = schemaName(schema);
    AtlasEntity root = addType(entities, schema, schema, name, name, true);
    if (root != null) {
      entities.addToSchema(root);
    }
  }

  /**
   * The entity of the type at the node, qualified by path. A named type is named by name and found
   * again by its path.
   */
  private AtlasEntity addType(SchemaEntities entities, JsonNode root, JsonNode node, String path,
                              String name, boolean named) {
    if (!node.isObject()) {
      return null;
    }
    String title = node.path("title").asText(name);
    String doc = node.path("description").asText(null);
    if (node.has("$ref")) {
      return addRef(entities, root, node.get("$ref").asText());
    }
    for (String keyword : new String[] {"oneOf", "anyOf", "allOf"}) {
      if (node.path(keyword).isArray()) {
        AtlasEntity combined =
            newType(entities, SchemaAtlasTypes.SR_COMBINED, path, title, doc, null, named);
        List<AtlasEntity> members = new ArrayList<>();
        int i = 0;
        for (JsonNode member : node.get(keyword)) {
          AtlasEntity type = addType(entities, root, member, path + "." + i++, "", false);
          if (type != null) {
            members.add(type);
          }
        }
        return entities.combined(combined, members);
      }
    }
    if (node.path("enum").isArray()) {
      AtlasEntity entity = newType(entities, SchemaAtlasTypes.SR_ENUM, path, title, doc, null,
          named);
      List<String> symbols = new ArrayList<>();
      node.get("enum").forEach(symbol -> symbols.add(symbol.asText()));
      entity.setAttribute("symbols", symbols);
      return entities.done(entity);
    }
    String type = node.path("type").asText("");
    JsonNode additional = node.path("additionalProperties");
    if (type.equals("object") && !node.has("properties") && additional.isObject()) {
      return entities.holder(
          newType(entities, SchemaAtlasTypes.SR_MAP, path, title, doc, null, named), "values",
          addType(entities, root, additional, path + ".values", "", false));
    }
    if (type.equals("object") || node.has("properties")) {
      AtlasEntity record = newType(entities, SchemaAtlasTypes.SR_RECORD, path, title, doc,
          tags(node), named);
      List<AtlasEntity> fields = new ArrayList<>();
      Iterator<Map.Entry<String, JsonNode>> properties = node.path("properties").fields();
      while (properties.hasNext()) {
        Map.Entry<String, JsonNode> property = properties.next();
        String fieldPath = path.isEmpty() ? property.getKey() : path + "." + property.getKey();
        AtlasEntity fieldType =
            addType(entities, root, property.getValue(), fieldPath + ".type", "", false);
        entities.field(record, fields, fieldPath, property.getKey(),
            property.getValue().path("description").asText(null), tags(property.getValue()),
            fieldType);
      }
      return entities.record(record, fields);
    }
    if (type.equals("array")) {
      return entities.holder(
          newType(entities, SchemaAtlasTypes.SR_ARRAY, path, title, doc, null, named), "items",
          addType(entities, root, node.path("items"), path + ".items", "", false));
    }
    return entities.primitive(path, title, doc, type);
  }

  /**
   * The named type of a local definition, built on first use. Other references give null.
   */
  private AtlasEntity addRef(SchemaEntities entities, JsonNode root, String ref) {
    if (!ref.startsWith(REF_PREFIX)) {
      return null;
    }
    String key = ref.substring(ref.lastIndexOf('/') + 1);
    AtlasEntity entity = entities.named(key);
    if (entity != null) {
      return entity;
    }
    JsonNode node = root.at(ref.substring(1));
    entity = node.isMissingNode() ? null : addType(entities, root, node, key, key, true);
    return entity == null || entities.named(key) != null ? entity : entities.addNamed(key, entity);
  }

  private static AtlasEntity newType(SchemaEntities entities, SchemaAtlasTypes type, String path,
                                     String name, String doc, Collection<?> tags, boolean named) {
    return named
        ? entities.newNamedType(type, path, name, doc, tags)
        : entities.newEntity(type, path, name, doc, tags);
  }

  private static Collection<?> tags(JsonNode node) {
    List<String> tags = new ArrayList<>();
    node.path(ParsedSchema.TAGS).forEach(tag -> tags.add(tag.asText()));
    return tags;
  }
}
