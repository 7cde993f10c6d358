/*
 * Jackson bean with a fixed subject and schema id and a settable error. Jackson reads it through
 * the annotated getters and builds it through the annotated constructor.
 */
package io.confluent.catalog.web.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.rest.entities.ErrorMessage;

/**
 * The answer for one subject of a schema tags update: the id of the schema registered for it, or,
 * when it failed, no id and the reason in "error".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchemaTagsResponse {

  private final String subject;
  private final Integer id;
  /**
   * The only mutable field; it appears as "error" in JSON despite its Java name.
   */
  private ErrorMessage errorMessage;

  /**
   * The success form: the error stays null and is therefore left out of the JSON.
   */
  public SchemaTagsResponse(String subject, Integer id) {
    this(subject, id, null);
  }

  /**
   * Jackson builds instances through this constructor, matching the JSON names subject, id and
   * error to its parameters. A name missing from the JSON arrives as null.
   */
  @JsonCreator
  public SchemaTagsResponse(@JsonProperty("subject") String subject,
                            @JsonProperty("id") Integer id,
                            @JsonProperty("error") ErrorMessage errorMessage) {
    this.subject = subject;
    this.id = id;
    this.errorMessage = errorMessage;
  }

  @JsonProperty("subject")
  public String getSubject() {
    return subject;
  }

  @JsonProperty("id")
  public Integer getId() {
    return id;
  }

  @JsonProperty("error")
  public ErrorMessage getErrorMessage() {
    return errorMessage;
  }

  @JsonProperty("error")
  public void setErrorMessage(ErrorMessage errorMessage) {
    this.errorMessage = errorMessage;
  }
}
