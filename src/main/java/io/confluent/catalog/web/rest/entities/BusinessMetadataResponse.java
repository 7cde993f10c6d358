/*
 * Adds an optional error to a business metadata instance, so one bulk answer can list applied and
 * rejected items together.
 */
package io.confluent.catalog.web.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.catalog.model.instance.BusinessMetadata;
import io.confluent.rest.entities.ErrorMessage;

/**
 * Business metadata as answered by the bulk APIs. Business metadata that failed carries the reason
 * in "error".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BusinessMetadataResponse extends BusinessMetadata {

  /**
   * Null on success, and NON_NULL then keeps it out of the JSON.
   */
  private ErrorMessage error;

  /**
   * Used to dynamically assign values when deserializing
   */
  public BusinessMetadataResponse() {
  }

  public BusinessMetadataResponse(BusinessMetadata bm) {
    super(bm);
  }

  /**
   * Wraps bm through BusinessMetadata's constructor and records why it failed.
   */
  public BusinessMetadataResponse(BusinessMetadata bm, ErrorMessage error) {
    super(bm);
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
