/*
 * A plain mutable bean filled through its setters; nothing is checked here, so a missing query or
 * absent variables reach the caller as null.
 */
package io.confluent.catalog.web.graphql.entities;

import java.util.Map;

/**
 * The JSON body of a GraphQL POST request: the query text, an optional operation name and the
 * variables. Absent fields stay null.
 */
public class GraphQLRequestBody {
  private String query;
  private String operationName;
  private Map<String, Object> variables;

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getOperationName() {
    return operationName;
  }

  public void setOperationName(String operationName) {
    this.operationName = operationName;
  }

  public Map<String, Object> getVariables() {
    return variables;
  }

  public void setVariables(Map<String, Object> variables) {
    this.variables = variables;
  }
}
