/*
 * Collects every message and enum of a Protobuf file, nested ones included, into a map keyed by
 * full name, then builds an entity for each. Building a message resolves each field's type against
 * that map and may build the referenced type first. Because the builder is checked by full name
 * first, a type already reached through a field is not built twice. Records carry tags read from
 * their message option and fields from their field option, while map and repeated fields wrap
 * their element type in a map or array entity.
 */
package io.confluent.catalog.hook;

import com.google.common.collect.ImmutableSet;
import com.squareup.wire.schema.Field;
import com.squareup.wire.schema.internal.parser.EnumConstantElement;
import com.squareup.wire.schema.internal.parser.EnumElement;
import com.squareup.wire.schema.internal.parser.FieldElement;
import com.squareup.wire.schema.internal.parser.MessageElement;
import com.squareup.wire.schema.internal.parser.OneOfElement;
import com.squareup.wire.schema.internal.parser.OptionElement;
import com.squareup.wire.schema.internal.parser.ProtoFileElement;
import com.squareup.wire.schema.internal.parser.TypeElement;

import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.atlas.model.instance.AtlasEntity;

/**
 * The entities of a Protobuf schema. Every message (as a record) and enum of the file, nested ones
 * included, is a named type of the schema under its full name. A repeated field's type is an
 * array, a map field's a map, and a scalar's a primitive. A field whose type is not defined in the
 * file (an imported one) has no type. The tags of the "(confluent.message_meta)" and
 * "(confluent.field_meta)" options become the tags of records and fields.
 */
public class ProtobufSchemaAtlasHook extends AbstractSchemaAtlasHook<ProtoFileElement> {
  /**
   * Type names that become primitives. Any other name is resolved as a message or enum of the
   * file, and a name that is not found leaves the field without a type.
   */
  private static final Set<String> SCALARS = ImmutableSet.of(
      "double", "float", "int32", "int64", "uint32", "uint64", "sint32", "sint64",
      "fixed32", "fixed64", "sfixed32", "sfixed64", "bool", "string", "bytes");

  @Override
  protected String schemaType() {
    return ProtobufSchema.TYPE;
  }

  @Override
  protected String schemaName(ProtoFileElement schema) {
    // The first top-level message gives the name, and enums are skipped. For package "acme" with
    // an enum and then messages Order and Item, the name is "acme.Order". A file with no message
    // gives "".
    return schema.getTypes().stream()
        .filter(t -> t instanceof MessageElement)
        .map(t -> fullName(prefix(schema.getPackageName()), t))
        .findFirst()
        .orElse("");
  }

  @Override
  protected void addTypes(SchemaEntities entities, ProtoFileElement schema) {
    // The insertion order of the map keeps each type ahead of its nested types, and each type is
    // built in that order unless a field reached it earlier.
    Map<String, TypeElement> types = new LinkedHashMap<>();
    collect(types, prefix(schema.getPackageName()), schema.getTypes());
    // The return value is not needed, because newNamedType already links every record and enum to
    // the schema.
    types.forEach((fullName, type) -> addType(entities, types, fullName, type));
  }

  private static String prefix(String packageName) {
    // A null or empty package adds no prefix, so top-level names stand alone.
    return packageName == null || packageName.isEmpty() ? "" : packageName + ".";
  }

  private static String fullName(String prefix, TypeElement type) {
    return prefix + type.getName();
  }

  private static void collect(Map<String, TypeElement> types, String prefix,
                              List<TypeElement> elements) {
    for (TypeElement type : elements) {
      String fullName = fullName(prefix, type);
      types.put(fullName, type);
      // Nested types are prefixed by their parent's full name. "Line" inside "acme.Order" becomes
      // "acme.Order.Line".
      collect(types, fullName + ".", type.getNestedTypes());
    }
  }

  private AtlasEntity addType(SchemaEntities entities, Map<String, TypeElement> types,
                              String fullName, TypeElement type) {
    // A message is registered before its fields are resolved. A field whose type is its own
    // message, or a type met earlier, returns the existing entity.
    AtlasEntity entity = entities.named(fullName);
    if (entity != null) {
      return entity;
    }
    if (type instanceof EnumElement) {
      entity = entities.newNamedType(SchemaAtlasTypes.SR_ENUM, fullName, type.getName(),
          doc(type.getDocumentation()), null);
      entity.setAttribute("symbols", ((EnumElement) type).getConstants().stream()
          .map(EnumConstantElement::getName).collect(Collectors.toList()));
      return entities.done(entity);
    }
    // Any other kind of type element gives no entity, so a field that refers to it has no type.
    if (!(type instanceof MessageElement)) {
      return null;
    }
    MessageElement message = (MessageElement) type;
    AtlasEntity record = entities.newNamedType(SchemaAtlasTypes.SR_RECORD, fullName,
        type.getName(), doc(type.getDocumentation()),
        tags(type.getOptions(), "confluent.message_meta"));
    // Fields inside oneofs are appended after the plain fields, in oneof order.
    List<FieldElement> messageFields = new ArrayList<>(message.getFields());
    for (OneOfElement oneOf : message.getOneOfs()) {
      messageFields.addAll(oneOf.getFields());
    }
    List<AtlasEntity> fields = new ArrayList<>();
    for (FieldElement field : messageFields) {
      String fieldPath = fullName + "." + field.getName();
      // The message's own full name is the starting scope, so type names resolve from inside this
      // message outwards.
      AtlasEntity fieldType = addFieldType(entities, types, fullName, field, fieldPath + ".type");
      entities.field(record, fields, fieldPath, field.getName(), doc(field.getDocumentation()),
          tags(field.getOptions(), "confluent.field_meta"), fieldType);
    }
    return entities.record(record, fields);
  }

  private AtlasEntity addFieldType(SchemaEntities entities, Map<String, TypeElement> types,
                                   String scope, FieldElement field, String path) {
    String type = field.getType();
    if (type.startsWith("map<") && type.endsWith(">")) {
      // The value type is taken between the comma and the closing ">". For "map<string, Line>"
      // this gives "Line", and the key type is not recorded.
      String valueType = type.substring(type.indexOf(',') + 1, type.length() - 1).trim();
      return entities.holder(entities.newEntity(SchemaAtlasTypes.SR_MAP, path, "", null, null),
          "values", addNamedOrScalar(entities, types, scope, valueType, path + ".values"));
    }
    // The map check comes first. Only a field that is not a map becomes an array, with its element
    // type under ".items".
    if (field.getLabel() == Field.Label.REPEATED) {
      return entities.holder(entities.newEntity(SchemaAtlasTypes.SR_ARRAY, path, "", null, null),
          "items", addNamedOrScalar(entities, types, scope, type, path + ".items"));
    }
    return addNamedOrScalar(entities, types, scope, type, path);
  }

  /**
   * A scalar becomes a primitive. Any other name is looked up as Protobuf scopes it: a leading
   * "." makes it absolute, otherwise it is tried in the enclosing message, then in each scope
   * outwards.
   */
  private AtlasEntity addNamedOrScalar(SchemaEntities entities, Map<String, TypeElement> types,
                                       String scope, String name, String path) {
    if (SCALARS.contains(name)) {
      return entities.primitive(path, "", null, name);
    }
    // ".acme.Line" is looked up as "acme.Line" only. A name not in the file gives null.
    if (name.startsWith(".")) {
      String fullName = name.substring(1);
      return types.containsKey(fullName)
          ? addType(entities, types, fullName, types.get(fullName)) : null;
    }
    // With scope "acme.Order" and name "Line", the lookup tries "acme.Order.Line", then
    // "acme.Line", then "Line", and gives null after the empty prefix.
    String prefix = scope;
    while (true) {
      String fullName = prefix.isEmpty() ? name : prefix + "." + name;
      if (types.containsKey(fullName)) {
        return addType(entities, types, fullName, types.get(fullName));
      }
      if (prefix.isEmpty()) {
        return null;
      }
      int dot = prefix.lastIndexOf('.');
      prefix = dot < 0 ? "" : prefix.substring(0, dot);
    }
  }

  private static String doc(String documentation) {
    // Empty documentation becomes null, so newEntity sets no doc attribute.
    return documentation == null || documentation.isEmpty() ? null : documentation;
  }

  /**
   * The tags of the named option, written "(name).tags = ..." or "(name) = {tags: ...}", with or
   * without a leading dot on the name.
   */
  private static Collection<?> tags(List<OptionElement> options, String name) {
    List<Object> tags = new ArrayList<>();
    for (OptionElement option : options) {
      String optionName = option.getName().startsWith(".")
          ? option.getName().substring(1) : option.getName();
      if (!optionName.equals(name)) {
        continue;
      }
      Object value = option.getValue();
      // The "(name).tags = ..." form arrives as a nested option named "tags". The "(name) = {tags:
      // ...}" form arrives as a map, and a map without "tags" yields null, which addValues
      // ignores.
      if (value instanceof OptionElement && ((OptionElement) value).getName().equals("tags")) {
        addValues(((OptionElement) value).getValue(), tags);
      } else if (value instanceof Map) {
        addValues(((Map<?, ?>) value).get("tags"), tags);
      }
    }
    // With no matching option the list is empty, and newEntity treats an empty list as no tags.
    return tags;
  }

  private static void addValues(Object value, List<Object> tags) {
    // Nested collections are flattened recursively, e.g. ["a", ["b"]] gives "a" and "b".
    if (value instanceof Collection) {
      ((Collection<?>) value).forEach(v -> addValues(v, tags));
    } else if (value != null) {
      tags.add(value);
    }
  }
}
