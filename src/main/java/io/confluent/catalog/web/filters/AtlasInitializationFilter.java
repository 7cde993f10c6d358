/*
 * Keeps catalog requests waiting until the metadata registry is ready, and starts the type
 * definition store for each request sent to one of five catalog resource classes. For each
 * request, JAX-RS fills resourceInfo with the matched resource class. Entity and types requests
 * are turned away with a 503 until the loader reports that the registry is initialized. All other
 * requests to the five classes go on to initTypeDefStore. Requests to other resources pass through
 * untouched.
 */
package io.confluent.catalog.web.filters;

import com.google.inject.Injector;

import io.confluent.catalog.hook.TypeDefStoreLoader;
import io.confluent.catalog.web.graphql.resources.GraphQLResource;
import io.confluent.catalog.web.rest.resources.CatalogResource;
import io.confluent.catalog.web.rest.resources.EntityResource;
import io.confluent.catalog.web.rest.resources.SearchResource;
import io.confluent.catalog.web.rest.resources.TypesResource;
import io.confluent.rest.entities.ErrorMessage;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasInitializationFilter implements ContainerRequestFilter {

    private static final Logger LOG = LoggerFactory.getLogger(AtlasInitializationFilter.class);

    private final Injector injector;
    private final TypeDefStoreLoader typeDefStoreLoader;

    @Context
    private ResourceInfo resourceInfo;

    public AtlasInitializationFilter(Injector injector) {
        this.injector = injector;
        // The loader is looked up once, at construction. The injector is kept as well, because
        // initTypeDefStore is handed it on every matching request.
        this.typeDefStoreLoader = injector.getInstance(TypeDefStoreLoader.class);
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        Class resourceClass = resourceInfo.getResourceClass();
        if (resourceClass.equals(CatalogResource.class) ||
                resourceClass.equals(EntityResource.class) ||
                resourceClass.equals(SearchResource.class) ||
                resourceClass.equals(TypesResource.class) ||
                resourceClass.equals(GraphQLResource.class)
        ) {
          // Only EntityResource and TypesResource are gated here. Catalog, search and GraphQL
          // requests still reach initTypeDefStore before the registry is initialized.
          if (!typeDefStoreLoader.metadataRegistryInitialized() &&
                  (resourceClass.equals(EntityResource.class) ||
                          resourceClass.equals(TypesResource.class))
          ) {
              // Reject entity and type requests until the metadata registry
              // has been initialized
              requestContext.abortWith(Response.status(Response.Status.SERVICE_UNAVAILABLE)
                      .entity((new ErrorMessage(5030000,
                              "Catalog is not available yet. Please try again later."))).build());
              return;
          }
          // Runs on every matching request that was not aborted, not only the first one.
          typeDefStoreLoader.initTypeDefStore(injector);
        }
    }
}
