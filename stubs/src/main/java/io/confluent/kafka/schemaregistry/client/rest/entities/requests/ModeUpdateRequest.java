/*
 * Stand-in for the schema registry's request body to set the mode (e.g. IMPORT) of a subject.
 */
package io.confluent.kafka.schemaregistry.client.rest.entities.requests;

public class ModeUpdateRequest {

  private String mode;

  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }
}
