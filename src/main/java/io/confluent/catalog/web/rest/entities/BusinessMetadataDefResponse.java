/*
 * Extends the Atlas business metadata def with an optional error, so one bulk answer can list defs
 * that succeeded next to ones that failed.
 */
package io.confluent.catalog.web.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.rest.entities.ErrorMessage;

import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;

/**
 * A business metadata def as answered by the bulk def APIs. A def that failed carries the reason
 * in "error".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BusinessMetadataDefResponse extends AtlasBusinessMetadataDef {

  /**
   * Under NON_NULL inclusion, "error" is left out of the JSON whenever it is null.
   */
  private ErrorMessage error;

  /**
   * Used to dynamically assign values when deserializing
   */
  public BusinessMetadataDefResponse() {
  }

  public BusinessMetadataDefResponse(AtlasBusinessMetadataDef bmDef) {
    super(bmDef);
  }

  /**
   * Builds the def from bmDef through the superclass constructor, then attaches the failure.
   */
  public BusinessMetadataDefResponse(AtlasBusinessMetadataDef bmDef, ErrorMessage error) {
    super(bmDef);
    this.error = error;
  }

  @JsonProperty("error")
  public ErrorMessage getError() {
    return error;
  }

  @JsonProperty("error")
  public void setError(ErrorMessage error) {
    this.error = error;
  }
}
