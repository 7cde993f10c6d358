/*
 * A Tag extended with an optional error, so one bulk tag answer can report each tag's outcome in a
 * single list.
 */
package io.confluent.catalog.web.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.catalog.model.instance.Tag;
import io.confluent.rest.entities.ErrorMessage;

/**
 * A tag as answered by the bulk tag APIs. A tag that failed carries the reason in "error".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TagResponse extends Tag {

  /**
   * Null on success, and NON_NULL then drops the field from the JSON.
   */
  private ErrorMessage error;

  /**
   * Used to dynamically assign values when deserializing
   */
  public TagResponse() {
  }

  public TagResponse(Tag tag) {
    super(tag);
  }

  /**
   * Wraps tag through Tag's constructor and records the failure.
   */
  public TagResponse(Tag tag, ErrorMessage error) {
    super(tag);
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
