/*
 * Stand-in for the schema registry's key of a record about one subject.
 */
package io.confluent.kafka.schemaregistry.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class SubjectKey extends SchemaRegistryKey {

  private final String subject;

  @JsonCreator
  public SubjectKey(@JsonProperty("keytype") SchemaRegistryKeyType keyType,
                    @JsonProperty("subject") String subject) {
    super(keyType);
    this.subject = subject;
  }

  @JsonProperty("subject")
  public String getSubject() {
    return subject;
  }

  @Override
  public int compareTo(SchemaRegistryKey o) {
    int c = super.compareTo(o);
    return c != 0 ? c : subject.compareTo(((SubjectKey) o).subject);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SubjectKey && o.getClass() == getClass() && compareTo((SubjectKey) o) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(getKeyType(), subject);
  }

  @Override
  public String toString() {
    return getKeyType() + ":" + subject;
  }
}
