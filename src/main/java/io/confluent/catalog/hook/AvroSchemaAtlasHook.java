/*
 * Walks an Avro schema depth first and builds each child entity before the entity that holds it,
 * so the shared builder finishes children ahead of their parents. A named type is looked up by its
 * full name before it is built. A record that is reached again, whether the schema repeats it or
 * it refers to itself, therefore reuses one entity instead of recursing without end. Unnamed types
 * take the path of the field, array, map or union branch that reaches them.
 */
package io.confluent.catalog.hook;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;

/**
 * The entities of an Avro schema. Records (and errors), enums and fixed types are named types of
 * the schema; arrays, maps, unions and primitives are unnamed and belong to the field, array, map
 * or union that holds them. A record's and a field's "confluent:tags" become their tags.
 */
public class AvroSchemaAtlasHook extends AbstractSchemaAtlasHook<Schema> {

  @Override
  protected String schemaType() {
    return AvroSchema.TYPE;
  }

  @Override
  protected String schemaName(Schema schema) {
    // Only a record, enum or fixed root gives a name, e.g. "ns.User". A root of "string" or of a
    // union gives "".
    return isNamed(schema) ? schema.getFullName() : "";
  }

  @Override
  protected void addTypes(SchemaEntities entities, Schema schema) {
    // The root path is "", so an unnamed root is qualified by the schema id alone. A named root
    // was already linked by newNamedType, and addToSchema skips it a second time.
    entities.addToSchema(addType(entities, schema, ""));
  }

  private static boolean isNamed(Schema schema) {
    switch (schema.getType()) {
      case RECORD:
      case ENUM:
      case FIXED:
        return true;
      default:
        return false;
    }
  }

  private AtlasEntity addType(SchemaEntities entities, Schema schema, String path) {
    // The record is registered by newNamedType before its fields are walked. A field that refers
    // back to its own record therefore gets the unfinished record here.
    if (isNamed(schema)) {
      AtlasEntity entity = entities.named(schema.getFullName());
      if (entity != null) {
        return entity;
      }
    }
    switch (schema.getType()) {
      case RECORD: {
        AtlasEntity record = entities.newNamedType(SchemaAtlasTypes.SR_RECORD,
            schema.getFullName(), schema.getName(), schema.getDoc(), tags(schema));
        List<AtlasEntity> fields = new ArrayList<>();
        for (Schema.Field field : schema.getFields()) {
          // For record "ns.R" and field "f0", the field path is "ns.R.f0" and its type path is
          // "ns.R.f0.type".
          String fieldPath = schema.getFullName() + "." + field.name();
          AtlasEntity type = addType(entities, field.schema(), fieldPath + ".type");
          entities.field(record, fields, fieldPath, field.name(), field.doc(), tags(field), type);
        }
        return entities.record(record, fields);
      }
      case ENUM: {
        AtlasEntity entity = entities.newNamedType(SchemaAtlasTypes.SR_ENUM,
            schema.getFullName(), schema.getName(), schema.getDoc(), null);
        entity.setAttribute("symbols", new ArrayList<>(schema.getEnumSymbols()));
        return entities.done(entity);
      }
      case FIXED: {
        AtlasEntity entity = entities.newNamedType(SchemaAtlasTypes.SR_FIXED,
            schema.getFullName(), schema.getName(), schema.getDoc(), null);
        entity.setAttribute("size", schema.getFixedSize());
        return entities.done(entity);
      }
      case ARRAY:
        return entities.holder(
            entities.newEntity(SchemaAtlasTypes.SR_ARRAY, path, "", schema.getDoc(), null), "items",
            addType(entities, schema.getElementType(), path + ".items"));
      case MAP:
        return entities.holder(
            entities.newEntity(SchemaAtlasTypes.SR_MAP, path, "", schema.getDoc(), null), "values",
            addType(entities, schema.getValueType(), path + ".values"));
      case UNION: {
        List<AtlasEntity> members = new ArrayList<>();
        List<Schema> types = schema.getTypes();
        for (int i = 0; i < types.size(); i++) {
          // Each branch is qualified by its index. For ["null","string"] at "ns.R.f0.type", the
          // branches get "ns.R.f0.type.0" and "ns.R.f0.type.1".
          members.add(addType(entities, types.get(i), path + "." + i));
        }
        return entities.combined(
            entities.newEntity(SchemaAtlasTypes.SR_COMBINED, path, "", schema.getDoc(), null),
            members);
      }
      default:
        // Every remaining Avro type becomes a primitive under its lowercase type name, such as
        // "string", "long" or "null".
        return entities.primitive(path, "", schema.getDoc(), schema.getType().getName());
    }
  }

  private static Collection<?> tags(JsonProperties props) {
    // Only a collection value counts as tags. Any other value of the property, or no property at
    // all, gives null, meaning no tags.
    Object tags = props.getObjectProp(ParsedSchema.TAGS);
    return tags instanceof Collection ? (Collection<?>) tags : null;
  }
}
