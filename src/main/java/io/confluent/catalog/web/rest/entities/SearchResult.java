/*
 * Jackson bean for a search answer, created with its parameters and then filled through setters.
 * Lists and maps that were never set are left out of the JSON.
 */
package io.confluent.catalog.web.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.apache.atlas.model.instance.AtlasEntityHeader;

/**
 * The result of a search: the parameters it ran with, the types searched, the entities found and
 * the entities they refer to, keyed by guid. Null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResult {

  /**
   * Has no setter; it is assigned only by the one-argument constructor.
   */
  private SearchParams searchParameters;
  private List<String> types;
  /**
   * Stays null, and so absent from the JSON, until set. A list explicitly set to empty is still
   * written as [].
   */
  private List<AtlasEntityHeader> entities;
  private Map<String, AtlasEntityHeader> referredEntities;

  /**
   * Used to dynamically assign values when deserializing
   */
  public SearchResult() {
  }

  /**
   * The setters then fill types, entities and referredEntities, and any left null are not
   * serialized.
   */
  public SearchResult(SearchParams searchParameters) {
    this.searchParameters = searchParameters;
  }

  @JsonProperty("searchParameters")
  public SearchParams getSearchParameters() {
    return searchParameters;
  }

  @JsonProperty("types")
  public List<String> getTypes() {
    return types;
  }

  @JsonProperty("types")
  public void setTypes(List<String> types) {
    this.types = types;
  }

  @JsonProperty("entities")
  public List<AtlasEntityHeader> getEntities() {
    return entities;
  }

  @JsonProperty("entities")
  public void setEntities(List<AtlasEntityHeader> entities) {
    this.entities = entities;
  }

  @JsonProperty("referredEntities")
  public Map<String, AtlasEntityHeader> getReferredEntities() {
    return referredEntities;
  }

  @JsonProperty("referredEntities")
  public void setReferredEntities(Map<String, AtlasEntityHeader> referredEntities) {
    this.referredEntities = referredEntities;
  }
}
