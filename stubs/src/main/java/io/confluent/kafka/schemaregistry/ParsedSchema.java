/*
 * Stand-in for the schema registry's parsed schema of any type, with the references, metadata
 * and rule set it carries.
 */
package io.confluent.kafka.schemaregistry;

import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaEntity;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ParsedSchema {

  /**
   * Name of the schema property that holds tag names in the schema text.
   */
  String TAGS = "confluent:tags";

  String schemaType();

  String name();

  String canonicalString();

  List<SchemaReference> references();

  Metadata metadata();

  RuleSet ruleSet();

  /**
   * The version this schema is to be registered as, or null.
   */
  Integer version();

  /**
   * Every tag name written in the schema text.
   */
  Set<String> tags();

  ParsedSchema copy(Integer version);

  ParsedSchema copy(Metadata metadata, RuleSet ruleSet);

  /**
   * A copy with the given tags added to and removed from the named records and fields of the
   * schema text.
   */
  ParsedSchema copy(Map<SchemaEntity, Set<String>> tagsToAdd,
                    Map<SchemaEntity, Set<String>> tagsToRemove);
}
