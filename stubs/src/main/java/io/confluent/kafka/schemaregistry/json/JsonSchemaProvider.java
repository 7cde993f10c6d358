/*
 * Stand-in for the schema registry's provider of JSON schemas.
 */
package io.confluent.kafka.schemaregistry.json;

import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;

import java.util.Map;

public class JsonSchemaProvider implements SchemaProvider {

  @Override
  public String schemaType() {
    return JsonSchema.TYPE;
  }

  /**
   * References need no resolving to parse: they are kept with the schema.
   */
  @Override
  public JsonSchema parseSchema(Schema schema, Map<String, String> resolvedReferences) {
    // Ignores resolvedReferences; the registry's provider hands them to the schema it builds.
    return new JsonSchema(schema.getSchema(), schema.getReferences(), schema.getMetadata(),
        schema.getRuleSet(), schema.getVersion());
  }
}
