package io.confluent.catalog.hook;

import io.confluent.catalog.model.instance.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.type.AtlasTypeUtil;

/**
 * Turns one parsed schema of a given format into an sr_schema entity and the sr_record, sr_field,
 * sr_enum, sr_array, sr_map, sr_combined, sr_fixed and sr_primitive entities below it, and deletes
 * them again. Each format walks its schema the same way for both, so a delete reaches exactly the
 * entities a create made. Named types (records, enums, fixed) are qualified by schema id and full
 * name, e.g. "default:.:1:myrecord", fields by type name and field name, "default:.:1:myrecord.f0",
 * and unnamed types by the path that reaches them, e.g. "default:.:1:myrecord.f0.type".
 *
 * @param <S> the parsed form of the schema
 */
abstract class AbstractSchemaAtlasHook<S> {

  /**
   * Builds the types of one schema into the given entities.
   */
  protected abstract void addTypes(SchemaEntities entities, S schema);

  protected abstract String schemaType();

  /**
   * The name of the sr_schema entity, "" when the schema names nothing.
   */
  protected abstract String schemaName(S schema);

  /**
   * Queues every entity of the schema for upsert, children before their parents, and returns the
   * sr_schema entity, which is queued last.
   */
  public AtlasEntity createSchema(SchemaOperationContext ctx, int id, S schema) {
    SchemaEntities entities = new SchemaEntities(ctx, id);
    AtlasEntity entity = build(entities, schema);
    entities.all.forEach(ctx::createOrUpdate);
    return entity;
  }

  /**
   * Queues a delete, or a purge, of every entity of the schema that this context has not deleted
   * yet.
   */
  public void deleteSchema(SchemaOperationContext ctx, int id, S schema, boolean purge) {
    SchemaEntities entities = new SchemaEntities(ctx, id);
    build(entities, schema);
    for (AtlasEntity entity : entities.all) {
      String qualifiedName = (String) entity.getAttribute("qualifiedName");
      if (ctx.isDeleted(qualifiedName)) {
        continue;
      }
      ctx.addDeleted(qualifiedName);
      AtlasObjectId entityId =
          new AtlasObjectId(entity.getTypeName(), "qualifiedName", qualifiedName);
      if (purge) {
        ctx.purge(entityId);
      } else {
        ctx.delete(entityId);
      }
    }
  }

  private AtlasEntity build(SchemaEntities entities, S schema) {
    SchemaOperationContext ctx = entities.ctx;
    AtlasEntity entity = new AtlasEntity(SchemaAtlasTypes.SR_SCHEMA.getName());
    SchemaAtlasHook.setDefaultAttrs(ctx, entity, ctx.getQualifiedName(entities.id), entities.id,
        schemaName(schema));
    entity.setAttribute("schemaType", schemaType());
    entities.schema = entity;
    addTypes(entities, schema);
    entity.setRelationshipAttribute("types", AtlasTypeUtil.toAtlasRelatedObjectIds(entities.types));
    entities.all.add(entity);
    return entity;
  }

  /**
   * The entities of one schema while they are built: all of them in the order they are finished,
   * the named types by qualified name, and the types linked to the schema itself.
   */
  protected static class SchemaEntities {
    private final SchemaOperationContext ctx;
    private final int id;
    private final List<AtlasEntity> all = new ArrayList<>();
    private final List<AtlasEntity> types = new ArrayList<>();
    private final Map<String, AtlasEntity> named = new HashMap<>();
    private AtlasEntity schema;

    SchemaEntities(SchemaOperationContext ctx, int id) {
      this.ctx = ctx;
      this.id = id;
    }

    /**
     * A new entity of the type, qualified by the schema id and path, with the given name, doc and
     * embedded tags (null for none). It is added to the list of all entities only by done(), once
     * its children are built.
     */
    AtlasEntity newEntity(SchemaAtlasTypes type, String path, String name, String doc,
                          Collection<?> tags) {
      AtlasEntity entity = new AtlasEntity(type.getName());
      SchemaAtlasHook.setDefaultAttrs(ctx, entity, ctx.getQualifiedName(id, path), id,
          name != null ? name : "");
      if (doc != null) {
        entity.setAttribute("doc", doc);
      }
      if (tags != null && !tags.isEmpty()) {
        entity.setClassifications(tags.stream()
            .map(t -> new Tag(ctx.getTenant(), t.toString()))
            .collect(Collectors.toList()));
      }
      return entity;
    }

    /**
     * A new named type, which belongs to the schema and is found again by named().
     */
    AtlasEntity newNamedType(SchemaAtlasTypes type, String fullName, String name, String doc,
                             Collection<?> tags) {
      return addNamed(fullName, newEntity(type, fullName, name, doc, tags));
    }

    /**
     * Makes an entity a named type of the schema under this full name.
     */
    AtlasEntity addNamed(String fullName, AtlasEntity entity) {
      named.put(fullName, entity);
      addToSchema(entity);
      return entity;
    }

    /**
     * The named type already built under this full name, or null.
     */
    AtlasEntity named(String fullName) {
      return named.get(fullName);
    }

    /**
     * Links a type to the schema, as its root or one of its named types, once.
     */
    void addToSchema(AtlasEntity type) {
      if (!types.contains(type)) {
        types.add(type);
        type.setRelationshipAttribute("schema", AtlasTypeUtil.toAtlasRelatedObjectId(schema));
      }
    }

    /**
     * Marks an entity as finished, after its children.
     */
    AtlasEntity done(AtlasEntity entity) {
      all.add(entity);
      return entity;
    }

    /**
     * A finished field of a record, with its type when it has one.
     */
    AtlasEntity field(AtlasEntity record, List<AtlasEntity> fields, String path, String name,
                      String doc, Collection<?> tags, AtlasEntity type) {
      AtlasEntity field = newEntity(SchemaAtlasTypes.SR_FIELD, path, name, doc, tags);
      field.setRelationshipAttribute("record", AtlasTypeUtil.toAtlasRelatedObjectId(record));
      if (type != null) {
        field.setRelationshipAttribute("type", AtlasTypeUtil.toAtlasRelatedObjectId(type));
      }
      fields.add(field);
      return done(field);
    }

    /**
     * Sets the finished fields of a record and finishes the record.
     */
    AtlasEntity record(AtlasEntity record, List<AtlasEntity> fields) {
      record.setRelationshipAttribute("fields", AtlasTypeUtil.toAtlasRelatedObjectIds(fields));
      return done(record);
    }

    /**
     * Sets the one type that a new entity holds, e.g. an array its items, and finishes the entity.
     */
    AtlasEntity holder(AtlasEntity entity, String attribute, AtlasEntity child) {
      if (child != null) {
        entity.setRelationshipAttribute(attribute, AtlasTypeUtil.toAtlasRelatedObjectId(child));
      }
      return done(entity);
    }

    /**
     * Sets the types of a new sr_combined and finishes it.
     */
    AtlasEntity combined(AtlasEntity entity, List<AtlasEntity> members) {
      entity.setRelationshipAttribute("types", AtlasTypeUtil.toAtlasRelatedObjectIds(members));
      return done(entity);
    }

    /**
     * A finished sr_primitive of the given primitive type name.
     */
    AtlasEntity primitive(String path, String name, String doc, String primitiveType) {
      AtlasEntity entity = newEntity(SchemaAtlasTypes.SR_PRIMITIVE, path, name, doc, null);
      entity.setAttribute("type", primitiveType);
      return done(entity);
    }
  }
}
