/*
 * Stand-in for the schema registry's Protobuf schema: parsed with wire-schema; the canonical
 * string is wire's formatting of the file. Tags are the "tags" of the
 * (confluent.message_meta) and (confluent.field_meta) options.
 */
package io.confluent.kafka.schemaregistry.protobuf;

import com.squareup.wire.schema.Location;
import com.squareup.wire.schema.internal.parser.FieldElement;
import com.squareup.wire.schema.internal.parser.MessageElement;
import com.squareup.wire.schema.internal.parser.OneOfElement;
import com.squareup.wire.schema.internal.parser.OptionElement;
import com.squareup.wire.schema.internal.parser.ProtoFileElement;
import com.squareup.wire.schema.internal.parser.ProtoParser;
import com.squareup.wire.schema.internal.parser.TypeElement;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaEntity;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProtobufSchema implements ParsedSchema {

  public static final String TYPE = "PROTOBUF";

  private static final Location LOCATION = Location.get("schema.proto");

  private final ProtoFileElement schemaObj;
  private final List<SchemaReference> references;
  private final Metadata metadata;
  private final RuleSet ruleSet;
  private final Integer version;

  public ProtobufSchema(String schemaString) {
    this(schemaString, Collections.emptyList(), null, null, null);
  }

  /**
   * Parses the text alone, so imports stay unresolved; the registry's class also takes the
   * resolved dependencies and builds them into the parsed file.
   */
  public ProtobufSchema(String schemaString, List<SchemaReference> references, Metadata metadata,
                        RuleSet ruleSet, Integer version) {
    try {
      this.schemaObj = ProtoParser.Companion.parse(LOCATION, schemaString);
    } catch (IllegalStateException e) {
      throw new IllegalArgumentException("Invalid Protobuf schema: " + e.getMessage(), e);
    }
    this.references = references;
    this.metadata = metadata;
    this.ruleSet = ruleSet;
    this.version = version;
  }

  public ProtoFileElement rawSchema() {
    return schemaObj;
  }

  @Override
  public String schemaType() {
    return TYPE;
  }

  /**
   * The full name of the first message.
   */
  @Override
  public String name() {
    for (TypeElement type : schemaObj.getTypes()) {
      if (type instanceof MessageElement) {
        String pkg = schemaObj.getPackageName();
        return pkg != null ? pkg + "." + type.getName() : type.getName();
      }
    }
    return null;
  }

  /**
   * Wire's formatting of the file, without the comment lines it puts on top.
   */
  @Override
  public String canonicalString() {
    String text = schemaObj.toSchema();
    while (text.startsWith("//")) {
      text = text.substring(text.indexOf('\n') + 1);
    }
    return text.startsWith("\n") ? text.substring(1) : text;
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
    collectTags(schemaObj.getTypes(), tags);
    return tags;
  }

  private static void collectTags(List<TypeElement> types, Set<String> tags) {
    for (TypeElement type : types) {
      addTags(type.getOptions(), "confluent.message_meta", tags);
      if (type instanceof MessageElement) {
        MessageElement message = (MessageElement) type;
        for (FieldElement field : message.getFields()) {
          addTags(field.getOptions(), "confluent.field_meta", tags);
        }
        for (OneOfElement oneOf : message.getOneOfs()) {
          for (FieldElement field : oneOf.getFields()) {
            addTags(field.getOptions(), "confluent.field_meta", tags);
          }
        }
      }
      collectTags(type.getNestedTypes(), tags);
    }
  }

  /**
   * Adds the tags of the named option, written "(name).tags = ..." or "(name) = {tags: ...}",
   * with or without a leading dot on the name.
   */
  private static void addTags(List<OptionElement> options, String name, Set<String> tags) {
    for (OptionElement option : options) {
      String optionName = option.getName().startsWith(".")
          ? option.getName().substring(1) : option.getName();
      if (optionName.equals(name)) {
        addTagValues(option.getValue(), tags);
      }
    }
  }

  private static void addTagValues(Object value, Set<String> tags) {
    if (value instanceof OptionElement) {
      OptionElement inner = (OptionElement) value;
      if (inner.getName().equals("tags")) {
        addValues(inner.getValue(), tags);
      }
    } else if (value instanceof Map) {
      addValues(((Map<?, ?>) value).get("tags"), tags);
    }
  }

  private static void addValues(Object value, Set<String> tags) {
    if (value instanceof Collection) {
      ((Collection<?>) value).forEach(v -> addValues(v, tags));
    } else if (value != null) {
      tags.add(value.toString());
    }
  }

  @Override
  public ProtobufSchema copy(Integer version) {
    return new ProtobufSchema(canonicalString(), references, metadata, ruleSet, version);
  }

  @Override
  public ProtobufSchema copy(Metadata metadata, RuleSet ruleSet) {
    return new ProtobufSchema(canonicalString(), references, metadata, ruleSet, version);
  }

  /**
   * Editing tags is done for Avro schemas only in this stand-in.
   */
  @Override
  public ProtobufSchema copy(Map<SchemaEntity, Set<String>> tagsToAdd,
                             Map<SchemaEntity, Set<String>> tagsToRemove) {
    throw new IllegalArgumentException("Tags of Protobuf schemas cannot be edited");
  }
}
