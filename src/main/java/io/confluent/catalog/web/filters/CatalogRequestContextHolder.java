/*
 * Holds the current request context per thread. scrubEntities reads it here to pass to the
 * authorizer. getRequestContext returns null on a thread where nothing is set or after a clear.
 */
package io.confluent.catalog.web.filters;

import javax.ws.rs.container.ContainerRequestContext;

/**
 * Request context is stored in threadlocal object and cleaned using CatalogRequestCleanupFilter
 */
public class CatalogRequestContextHolder {

  private static final ThreadLocal<ContainerRequestContext> requestContext = new ThreadLocal<>();

  public static void setRequestContext(ContainerRequestContext context) {
    requestContext.set(context);
  }

  public static ContainerRequestContext getRequestContext() {
    return requestContext.get();
  }

  public static void clearRequestContext() {
    requestContext.remove();
  }
}
