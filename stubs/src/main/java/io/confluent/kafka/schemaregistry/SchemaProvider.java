/*
 * Stand-in for the schema registry's parser of one schema type.
 */
package io.confluent.kafka.schemaregistry;

import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;

import java.util.Map;

public interface SchemaProvider {

  String schemaType();

  /**
   * Parses the schema's text with its references, metadata and rule set; resolvedReferences maps
   * each reference name to the referenced schema text.
   */
  ParsedSchema parseSchema(Schema schema, Map<String, String> resolvedReferences);
}
