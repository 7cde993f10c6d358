/*
 * Stand-in for the schema registry's pair of a subject and one of its versions.
 */
package io.confluent.kafka.schemaregistry.client.rest.entities;

public class SubjectVersion {

  private final String subject;
  private final Integer version;

  public SubjectVersion(String subject, Integer version) {
    this.subject = subject;
    this.version = version;
  }

  public String getSubject() {
    return subject;
  }

  public Integer getVersion() {
    return version;
  }
}
