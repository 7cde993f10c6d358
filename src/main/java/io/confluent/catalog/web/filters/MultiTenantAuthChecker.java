/*
 * Holds a normalized set of open URIs and answers whether a request URI is one of them by exact
 * match after trimming slashes.
 */
package io.confluent.catalog.web.filters;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Knows the URIs that are served without authentication, and so without a tenant of their own,
 * such as readiness checks. URIs are compared without leading and trailing slashes, so
 * "/catalog/v1/ready" and "catalog/v1/ready" are the same.
 */
public class MultiTenantAuthChecker {

  private final Set<String> unauthenticatedUris;

  public MultiTenantAuthChecker(Collection<String> unauthenticatedUris) {
    // Normalized once here, so each check needs one trim and a set lookup; entries differing only
    // in slashes collapse into one.
    this.unauthenticatedUris = unauthenticatedUris.stream()
        .map(MultiTenantAuthChecker::trimSlashes)
        .collect(Collectors.toSet());
  }

  /**
   * Whether the URI is one of the unauthenticated ones. The method (null when unknown) is not
   * consulted: such a URI is open to every method.
   */
  public boolean isUnauthenticatedUri(String uri, String method) {
    // A null URI is never unauthenticated, and a path below an open URI is not open itself.
    return uri != null && unauthenticatedUris.contains(trimSlashes(uri));
  }

  private static String trimSlashes(String uri) {
    return uri.replaceAll("^/+|/+$", "");
  }
}
