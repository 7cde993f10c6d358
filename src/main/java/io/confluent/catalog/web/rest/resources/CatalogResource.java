/*
 * JAX-RS resource with two GET endpoints that each answer a bare boolean. Both delegate to the
 * SchemaAtlasHook stored in the registry's properties.
 */
package io.confluent.catalog.web.rest.resources;

import io.confluent.catalog.hook.SchemaAtlasHook;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * Readiness of the catalog: ready once the type definitions are loaded, synced once every schema
 * known to the registry has been mirrored into the catalog.
 */
@Path("catalog/v1")
@Singleton
@Produces({"application/vnd.schemaregistry.v1+json",
    "application/vnd.schemaregistry+json; qs=0.9",
    "application/json; qs=0.5"})
public class CatalogResource {

  private final SchemaRegistry schemaRegistry;

  @Inject
  public CatalogResource(SchemaRegistry schemaRegistry) {
    this.schemaRegistry = schemaRegistry;
  }

  @GET
  @Path("/ready")
  public boolean ready() {
    return hook().ready();
  }

  @GET
  @Path("/synced")
  public boolean synced() {
    return hook().synced();
  }

  // Looked up under SchemaAtlasHook.KEY on every request rather than injected, so each answer
  // reflects what the properties hold at that moment. The cast requires the stored value to be
  // that hook.
  private SchemaAtlasHook hook() {
    return (SchemaAtlasHook) schemaRegistry.properties().get(SchemaAtlasHook.KEY);
  }
}
