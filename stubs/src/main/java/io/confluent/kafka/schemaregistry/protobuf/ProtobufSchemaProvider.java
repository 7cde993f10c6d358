/*
 * Stand-in for the schema registry's provider of Protobuf schemas.
 */
package io.confluent.kafka.schemaregistry.protobuf;

import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;

import java.util.Map;

public class ProtobufSchemaProvider implements SchemaProvider {

  @Override
  public String schemaType() {
    return ProtobufSchema.TYPE;
  }

  /**
   * Imports need no resolving to parse: the references are kept with the schema.
   */
  @Override
  public ProtobufSchema parseSchema(Schema schema, Map<String, String> resolvedReferences) {
    // Ignores resolvedReferences; the registry's provider builds the schema's imports from them.
    return new ProtobufSchema(schema.getSchema(), schema.getReferences(), schema.getMetadata(),
        schema.getRuleSet(), schema.getVersion());
  }
}
