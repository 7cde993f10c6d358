/*
 * Serves GraphQL over HTTP under catalog/graphql, accepting a query as a JSON body, a raw
 * application/graphql body, or GET query parameters. Each endpoint settles on one query string,
 * operation name and variables map, with URL query parameters taking precedence over the body,
 * then hands them to executeRequest. That method adds the schema registry's tenant and the
 * caller's X-Request-ID header and delegates to the injected GraphQLExecutor, whose result is
 * returned as JSON.
 */
package io.confluent.catalog.web.graphql.resources;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.catalog.web.graphql.entities.GraphQLRequestBody;
import io.confluent.catalog.web.graphql.schema.GraphQLExecutor;
import io.confluent.catalog.web.rest.resources.SchemaRegistryResource;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.annotations.PerformanceMetric;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.Context;

import org.apache.atlas.exception.AtlasBaseException;
import org.springframework.stereotype.Service;

@Path("catalog/graphql")
@Singleton
@Service
@Produces("application/json")
public class GraphQLResource extends SchemaRegistryResource {

  /**
   * Media type for request bodies that carry the raw GraphQL query text instead of a JSON
   * envelope.
   */
  public static final String APPLICATION_GRAPHQL_VALUE = "application/graphql";

  /**
   * Parses the variables query parameter; used only by convertVariablesJson.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  private final GraphQLExecutor graphQLExecutor;

  @Inject
  public GraphQLResource(
      SchemaRegistry schemaRegistry, GraphQLExecutor graphQLExecutor) {
    super(schemaRegistry);
    this.graphQLExecutor = graphQLExecutor;
  }

  @POST
  @Consumes("application/json")
  @PerformanceMetric("catalog.graphql.post-json")
  public Object postJSON(@QueryParam("query") String query,
                         @QueryParam("operationName") String operationName,
                         @QueryParam("variables") String variablesJson,
                         GraphQLRequestBody request,
                         @Context HttpServletRequest webRequest)
      throws AtlasBaseException {
    // A query parameter wins over the body's query; when both are missing, the empty string is
    // executed instead of null.
    if (query == null) {
      query = request.getQuery();
    }
    if (query == null) {
      query = "";
    }

    // operationName may stay null when neither the parameter nor the body gives one.
    if (operationName == null) {
      operationName = request.getOperationName();
    }

    Map<String, Object> variables;
    // Variables come from the body only when no variables parameter is sent; a parameter replaces
    // the body's map entirely and is not merged with it.
    if (variablesJson == null) {
      variables = request.getVariables();
    } else {
      variables = convertVariablesJson(variablesJson);
    }
    return executeRequest(query, operationName, variables, webRequest);
  }

  @POST
  @Consumes(APPLICATION_GRAPHQL_VALUE)
  @PerformanceMetric("catalog.graphql.post-graphql")
  public Object postGraphQL(@QueryParam("query") String query,
                            @QueryParam("operationName") String operationName,
                            @QueryParam("variables") String variablesJson,
                            String body,
                            @Context HttpServletRequest webRequest)
      throws AtlasBaseException {
    // The whole request body is taken as the query text when no query parameter is given.
    if (query == null) {
      query = body;
    }
    if (query == null) {
      query = "";
    }

    return executeRequest(query, operationName,
        convertVariablesJson(variablesJson), webRequest);
  }

  @GET
  @Consumes("application/json")
  @PerformanceMetric("catalog.graphql.get-query")
  public Object getQuery(@QueryParam("query") String query,
                         @QueryParam("operationName") String operationName,
                         @QueryParam("variables") String variablesJson,
                         @Context HttpServletRequest webRequest)
      throws AtlasBaseException {
    // GET has no body, so everything comes from query parameters; a missing query becomes the
    // empty string.
    if (query == null) {
      query = "";
    }
    return executeRequest(query, operationName,
        convertVariablesJson(variablesJson), webRequest);
  }

  /**
   * Turns a JSON object string into a map, or an empty map when the parameter is absent; malformed
   * JSON surfaces as an unchecked RuntimeException wrapping Jackson's IOException. For example
   * {"id":1} yields a map with key id and value 1.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> convertVariablesJson(String jsonMap) {
    if (jsonMap == null) {
      return Collections.emptyMap();
    } else {
      try {
        return objectMapper.readValue(jsonMap, Map.class);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private Object executeRequest(String query,
                                String operationName,
                                Map<String, Object> variables,
                                HttpServletRequest webRequest)
  {
    // The servlet API returns null for an absent header, so the executor may receive a null
    // request id.
    String requestId = webRequest.getHeader("X-Request-ID");
    return graphQLExecutor.execute(getSchemaRegistry().tenant(), requestId, query, operationName,
        variables);
  }

  /**
   * Both overrides return null, so this resource reports no RBAC permission entity for requests or
   * responses.
   */
  @Override
  public RbacPermissionEntity getRequestRbacPermissionEntity(ContainerRequestContext requestContext) {
    return null;
  }

  @Override
  public RbacPermissionEntity getResponseRbacPermissionEntity(ContainerRequestContext requestContext, ContainerResponseContext responseContext, String resourceMethod) {
    return null;
  }
}
