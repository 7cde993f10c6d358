/*
 * Stand-in for the schema registry's provider of Avro schemas.
 */
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;

import java.util.Map;

public class AvroSchemaProvider implements SchemaProvider {

  @Override
  public String schemaType() {
    return AvroSchema.TYPE;
  }

  @Override
  public AvroSchema parseSchema(Schema schema, Map<String, String> resolvedReferences) {
    // Bad text throws here, whereas the schema registry's providers return an empty Optional.
    return new AvroSchema(schema.getSchema(), schema.getReferences(), resolvedReferences,
        schema.getMetadata(), schema.getRuleSet(), schema.getVersion());
  }
}
