/*
 * Overrides one call of the catalog's REST authorizer client, so that only requests carrying an
 * Authorization header reach the decisions service.
 */
package io.confluent.catalog.client;

import io.confluent.catalog.client.autthorizer.CatalogAuthorizerRestClient;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;

/**
 * The catalog's HTTP authorizer client for the tests, whose decisions service is a WireMock server
 * at confluent.security.decisions.service.address. Requests without an Authorization header are
 * the tests' own setup calls: they get no decisions, which the catalog takes as allowed.
 */
public class MockAuthorizerClient extends CatalogAuthorizerRestClient {

  @Override
  public List<CatalogAuthorizerResponse> authorize(ContainerRequestContext context,
                                                   String authHeader,
                                                   CatalogAuthorizerRequest request)
      throws CatalogAuthorizerRestClientException {
    // An empty list is returned, not null; any header that is present, even an empty one, goes to
    // the parent client.
    if (authHeader == null) {
      return Collections.emptyList();
    }
    return super.authorize(context, authHeader, request);
  }
}
