/*
 * A TagDef extended with an optional error, so one bulk tag def answer can mix created defs with
 * failed ones.
 */
package io.confluent.catalog.web.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.rest.entities.ErrorMessage;

/**
 * A tag def as answered by the bulk tag def APIs. A def that failed carries the reason in "error".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TagDefResponse extends TagDef {

  /**
   * Left null for a def that succeeded, and then not written at all.
   */
  private ErrorMessage error;

  /**
   * Used to dynamically assign values when deserializing
   */
  public TagDefResponse() {
  }

  public TagDefResponse(TagDef tagDef) {
    super(tagDef);
  }

  /**
   * Builds on TagDef's constructor from tagDef, then attaches the failure.
   */
  public TagDefResponse(TagDef tagDef, ErrorMessage error) {
    super(tagDef);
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
