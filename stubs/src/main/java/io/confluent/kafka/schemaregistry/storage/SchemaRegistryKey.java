/*
 * Stand-in for the schema registry's store key. Keys are written as JSON whose "keytype" names
 * the record kind, and sort by kind, subject and version.
 */
package io.confluent.kafka.schemaregistry.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "keytype", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = SchemaKey.class, name = "SCHEMA"),
    @JsonSubTypes.Type(value = SubjectKey.class, names = {"DELETE_SUBJECT", "CLEAR_SUBJECT"})
})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class SchemaRegistryKey implements Comparable<SchemaRegistryKey> {

  private final SchemaRegistryKeyType keyType;

  protected SchemaRegistryKey(SchemaRegistryKeyType keyType) {
    this.keyType = keyType;
  }

  @JsonProperty("keytype")
  public SchemaRegistryKeyType getKeyType() {
    return keyType;
  }

  @Override
  public int compareTo(SchemaRegistryKey o) {
    return keyType.compareTo(o.keyType);
  }
}
