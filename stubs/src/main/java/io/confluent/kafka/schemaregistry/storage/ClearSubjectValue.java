/*
 * Stand-in for the schema registry's record of the subjects under a name being cleared.
 */
package io.confluent.kafka.schemaregistry.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClearSubjectValue extends SchemaRegistryValue {

  private final String subject;

  @JsonCreator
  public ClearSubjectValue(@JsonProperty("subject") String subject) {
    this.subject = subject;
  }

  @JsonProperty("subject")
  public String getSubject() {
    return subject;
  }
}
