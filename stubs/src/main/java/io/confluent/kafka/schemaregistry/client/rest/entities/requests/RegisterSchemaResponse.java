/*
 * Stand-in for the schema registry's answer to a registration: the schema id and, where the
 * route gives it, the version.
 */
package io.confluent.kafka.schemaregistry.client.rest.entities.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegisterSchemaResponse {

  private final int id;
  private final Integer version;

  @JsonCreator
  public RegisterSchemaResponse(@JsonProperty("id") int id,
                                @JsonProperty("version") Integer version) {
    this.id = id;
    this.version = version;
  }

  @JsonProperty("id")
  public int getId() {
    return id;
  }

  @JsonProperty("version")
  public Integer getVersion() {
    return version;
  }
}
