/*
 * Plain Jackson bean for three search settings. All three are always written, since there is no
 * NON_NULL rule and primitives cannot be null.
 */
package io.confluent.catalog.web.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The paging and the deleted flag of a search, echoed back with its result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchParams {

  /**
   * Primitives, so a field absent from the JSON leaves false or 0.
   */
  private boolean includeDeleted;
  private int limit;
  private int offset;

  /**
   * Uses getX rather than isX for a boolean; the annotation pins the JSON name to includeDeleted
   * either way.
   */
  @JsonProperty("includeDeleted")
  public boolean getIncludeDeleted() {
    return includeDeleted;
  }

  @JsonProperty("includeDeleted")
  public void setIncludeDeleted(boolean includeDeleted) {
    this.includeDeleted = includeDeleted;
  }

  @JsonProperty("limit")
  public int getLimit() {
    return limit;
  }

  @JsonProperty("limit")
  public void setLimit(int limit) {
    this.limit = limit;
  }

  @JsonProperty("offset")
  public int getOffset() {
    return offset;
  }

  @JsonProperty("offset")
  public void setOffset(int offset) {
    this.offset = offset;
  }
}
