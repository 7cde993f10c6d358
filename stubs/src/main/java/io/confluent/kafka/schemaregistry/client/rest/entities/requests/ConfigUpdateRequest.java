/*
 * Stand-in for the schema registry's request body to change the global or a subject's config.
 */
package io.confluent.kafka.schemaregistry.client.rest.entities.requests;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigUpdateRequest {

  private Metadata overrideMetadata;

  public Metadata getOverrideMetadata() {
    return overrideMetadata;
  }

  public void setOverrideMetadata(Metadata overrideMetadata) {
    this.overrideMetadata = overrideMetadata;
  }
}
