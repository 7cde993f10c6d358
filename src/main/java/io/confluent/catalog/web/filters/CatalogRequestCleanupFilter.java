/*
 * Clears the calling thread's request context after every response, so the next request on a
 * reused thread never sees the context of the one before.
 */
package io.confluent.catalog.web.filters;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

public class CatalogRequestCleanupFilter implements ContainerResponseFilter {
  public CatalogRequestCleanupFilter() {
  }

  public void filter(ContainerRequestContext containerRequestContext,
                     ContainerResponseContext containerResponseContext) throws IOException {
    CatalogRequestContextHolder.clearRequestContext();
  }
}
