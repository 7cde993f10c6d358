/*
 * Stand-in for the schema registry's record of a subject deleted up to a version.
 */
package io.confluent.kafka.schemaregistry.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DeleteSubjectValue extends SchemaRegistryValue {

  private final String subject;
  private final Integer version;

  @JsonCreator
  public DeleteSubjectValue(@JsonProperty("subject") String subject,
                            @JsonProperty("version") Integer version) {
    this.subject = subject;
    this.version = version;
  }

  @JsonProperty("subject")
  public String getSubject() {
    return subject;
  }

  @JsonProperty("version")
  public Integer getVersion() {
    return version;
  }
}
