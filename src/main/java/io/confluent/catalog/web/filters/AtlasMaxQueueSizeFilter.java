/*
 * Rejects POST, PUT and DELETE requests with a 429 once the hook's queue for the request's tenant
 * has reached the configured maximum. The tenant comes from the "tenant-name" request property, or
 * from the registry's own tenant if that property is missing. Requests with no tenant, or with any
 * other method, are never checked. The limit comes from a DataCatalogConfig built once, from the
 * registry's original properties, when the filter is constructed.
 */
package io.confluent.catalog.web.filters;

import io.confluent.catalog.DataCatalogConfig;
import io.confluent.catalog.hook.SchemaAtlasHook;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.RestConfigException;
import io.confluent.rest.entities.ErrorMessage;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasMaxQueueSizeFilter implements ContainerRequestFilter {

    private static final Logger LOG = LoggerFactory.getLogger(AtlasMaxQueueSizeFilter.class);

    private final SchemaRegistry schemaRegistry;
    private final DataCatalogConfig dataCatalogConfig;

    @Context
    private Request request;

    public AtlasMaxQueueSizeFilter(SchemaRegistry schemaRegistry) {
        try {
            this.schemaRegistry = schemaRegistry;
            // A RestConfigException is rethrown as IllegalArgumentException, so a bad
            // configuration makes construction fail instead of failing each request.
            this.dataCatalogConfig = new DataCatalogConfig(
                    schemaRegistry.config().originalProperties());
        } catch (RestConfigException e) {
            throw new IllegalArgumentException("Could not instantiate AtlasMaxQueueSizeFilter", e);
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // A tenant set on the request takes precedence over the registry-wide tenant.
        String tenant = (String) requestContext.getProperty("tenant-name");
        if (tenant == null) {
            tenant = schemaRegistry.tenant();
        }
        if (tenant == null) {
            // With no tenant there is no queue to look up, so the request goes ahead unchecked.
            return;
        }

        String method = request.getMethod();
        switch (method) {
            case "POST":
            case "PUT":
            case "DELETE":
                checkMaxQueueSize(tenant, requestContext);
                break;
            default:
                break;
        }
    }

    private void checkMaxQueueSize(String tenant, ContainerRequestContext requestContext) {
        int maxQueueSize = dataCatalogConfig.catalogMaxQueueSize();
        SchemaAtlasHook hook = (SchemaAtlasHook) schemaRegistry.properties().get("hook");
        // The check is >=, so the limit rejects at equality. With a maximum of 100, a queue size
        // of 100 is rejected and 99 passes.
        if (hook.getThreadQueueSize(tenant) >= maxQueueSize) {
            requestContext.abortWith(Response.status(Response.Status.TOO_MANY_REQUESTS)
                    .entity((new ErrorMessage(4290000,
                            "Too many requests. Please try again later."))).build());
        }
    }
}
