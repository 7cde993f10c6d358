/*
 * Stand-in for the schema registry's Avro helpers.
 */
package io.confluent.kafka.schemaregistry.avro;

public class AvroUtils {

  private AvroUtils() {
  }

  public static AvroSchema parseSchema(String schemaString) {
    return new AvroSchema(schemaString);
  }
}
