/*
 * Stand-in for the schema registry's key of one version of a subject.
 */
package io.confluent.kafka.schemaregistry.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class SchemaKey extends SubjectKey {

  private final int version;

  @JsonCreator
  public SchemaKey(@JsonProperty("subject") String subject,
                   @JsonProperty("version") int version) {
    super(SchemaRegistryKeyType.SCHEMA, subject);
    this.version = version;
  }

  @JsonProperty("version")
  public int getVersion() {
    return version;
  }

  @Override
  public int compareTo(SchemaRegistryKey o) {
    int c = super.compareTo(o);
    return c != 0 ? c : Integer.compare(version, ((SchemaKey) o).version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getSubject(), version);
  }

  @Override
  public String toString() {
    return super.toString() + ":" + version;
  }
}
