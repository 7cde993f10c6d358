/*
 * Implements the authorization client over the JDK HTTP client, with Jackson for JSON in both
 * directions. configure must run first, because it sets the target URI that every authorize call
 * reuses. One ObjectMapper and one HttpClient, pinned to HTTP/1.1, are created per instance and
 * shared by all calls. Each authorize call is synchronous and blocks the calling thread until the
 * answer arrives.
 */
package io.confluent.catalog.client.autthorizer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.common.config.ConfigException;

/**
 * Sends each request as JSON by HTTP PUT to the decisions service at
 * confluent.security.decisions.service.address, passing on the caller's Authorization header, and
 * reads back a JSON array of responses. A failed call or a status other than 2xx raises
 * CatalogAuthorizerRestClientException.
 */
public class CatalogAuthorizerRestClient implements CatalogAuthorizerClient {
  public static final String DECISIONS_SERVICE_ADDRESS_CONFIG =
      "confluent.security.decisions.service.address";

  /**
   * The anonymous subclass captures the generic element type at runtime, so Jackson builds
   * CatalogAuthorizerResponse objects for each array element rather than plain maps.
   */
  private static final TypeReference<List<CatalogAuthorizerResponse>> RESPONSES =
      new TypeReference<List<CatalogAuthorizerResponse>>() { };

  private final ObjectMapper mapper = new ObjectMapper();
  private final HttpClient httpClient =
      HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
  private URI address;

  @Override
  public void configure(Map<String, ?> configs) {
    // Any non-null value is accepted through its string form; a value that is not a valid URI
    // makes URI.create throw IllegalArgumentException here, at configuration time, rather than on
    // the first call.
    Object value = configs.get(DECISIONS_SERVICE_ADDRESS_CONFIG);
    if (value == null) {
      throw new ConfigException(DECISIONS_SERVICE_ADDRESS_CONFIG + " is not set");
    }
    this.address = URI.create(value.toString());
  }

  @Override
  public List<CatalogAuthorizerResponse> authorize(ContainerRequestContext context,
                                                   String authHeader,
                                                   CatalogAuthorizerRequest request)
      throws CatalogAuthorizerRestClientException {
    try {
      // The request is serialized through its getters, so the JSON body carries userPrincipal and
      // actions, each action with resourceName, operation and resourceType.
      HttpRequest.Builder builder = HttpRequest.newBuilder(address)
          .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
          .PUT(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(request)));
      // With no header the request goes out without credentials, and the service alone decides
      // whether to accept it.
      if (authHeader != null) {
        builder.header(HttpHeaders.AUTHORIZATION, authHeader);
      }
      HttpResponse<String> response =
          httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
      // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 403 gives
      // 4 and 500 gives 5 and raise the exception with the body in its message.
      if (response.statusCode() / 100 != 2) {
        throw new CatalogAuthorizerRestClientException(
            "Authorizer answered " + response.statusCode() + ": " + response.body(), null);
      }
      return mapper.readValue(response.body(), RESPONSES);
    } catch (IOException e) {
      // This also catches Jackson's parse errors, which are IOExceptions, so a malformed or
      // wrongly shaped body is reported the same way as a failed connection.
      throw new CatalogAuthorizerRestClientException("Authorizer call failed: " + e, e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CatalogAuthorizerRestClientException("Authorizer call interrupted", e);
    }
  }
}
