/*
 * Stand-in for the schema registry's kinds of store records.
 */
package io.confluent.kafka.schemaregistry.storage;

public enum SchemaRegistryKeyType {
  SCHEMA,
  DELETE_SUBJECT,
  CLEAR_SUBJECT
}
