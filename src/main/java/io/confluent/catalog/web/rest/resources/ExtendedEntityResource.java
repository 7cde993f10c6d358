/*
 * Serves JAX-RS endpoints under catalog/v1/entity that create or update catalog entities and
 * delete them by type and qualified name. Each request passes header properties and the registry's
 * tenant to MetadataRegistry, and the result resumes the suspended async response. Before the
 * create call, the main entity and each referred entity go through
 * EntityResource.ensureEntityUpdate and get a lowercase copy of their name. Both RBAC hooks return
 * null for this resource.
 */
package io.confluent.catalog.web.rest.resources;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.catalog.storage.MetadataRegistry;
import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.catalog.web.util.Servlets;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.rest.exceptions.Errors;
import io.confluent.kafka.schemaregistry.rest.resources.DocumentedName;
import io.confluent.kafka.schemaregistry.rest.resources.RequestHeaderBuilder;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;

import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Path("catalog/v1/entity")
@Singleton
@Service
@Produces({"application/vnd.schemaregistry.v1+json", "application/vnd.schemaregistry+json; qs=0.9",
    "application/json; qs=0.5"})
@Consumes({"application/vnd.schemaregistry.v1+json", "application/vnd.schemaregistry+json",
    "application/json"})
public class ExtendedEntityResource extends SchemaRegistryResource {

  private static final Logger LOG = LoggerFactory.getLogger(ExtendedEntityResource.class);
  private final static ObjectMapper MAPPER = new ObjectMapper();
  private final MetadataRegistry registry;
  // Turns the incoming HTTP headers into the property map handed to the registry, filtered by the
  // whitelist from the registry config.
  private final RequestHeaderBuilder requestHeaderBuilder = new RequestHeaderBuilder();

  @Inject
  public ExtendedEntityResource(SchemaRegistry schemaRegistry, MetadataRegistry registry) {
    super(schemaRegistry);
    this.registry = registry;
  }

  @POST
  @DocumentedName("createOrUpdateEntity")
  public void createOrUpdate(
      @Suspended final AsyncResponse asyncResponse,
      @Context final HttpHeaders headers,
      AtlasEntity.AtlasEntityWithExtInfo entity) throws AtlasBaseException {

    LOG.debug("Create entity: {}", entity);
    // Rejects a missing body, or one without a main entity, before any header or tenant work; the
    // AtlasBaseException is thrown rather than resumed on asyncResponse.
    if (entity == null || entity.getEntity() == null) {
      throw new AtlasBaseException(AtlasErrorCode.INVALID_PARAMETERS,
          "no entity to update");
    }

    Map<String, String> headerProperties =
        requestHeaderBuilder.buildRequestHeaders(headers,
            getSchemaRegistry().config().whitelistHeaders());

    final String tenant = getSchemaRegistry().tenant();

    // Entities are prepared in place before the single registry call, so the payload sent carries
    // nameLower on each entity that has a name.
    ensureEntityCreate(entity.getEntity(), tenant);

    // Referred entities are optional; a null map skips this loop.
    if (entity.getReferredEntities() != null) {
      for (AtlasEntity referredEntity : entity.getReferredEntities().values()) {
        ensureEntityCreate(referredEntity, tenant);
      }
    }

    final EntityMutationResponse ret;
    try {
      ret = registry.createOrUpdateEntityOrForward(tenant, entity, headerProperties);
      // The mutation response becomes the body; a SchemaRegistryException is rethrown after
      // mapping through Errors.schemaRegistryException.
      asyncResponse.resume(ret);
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while creating entity", e);
    }
  }

  // Applies the update checks from EntityResource, then stores the name in lower case using
  // Locale.ROOT, so "Orders" gets nameLower "orders" whatever the server locale; an entity with no
  // name attribute gets no nameLower here.
  protected static void ensureEntityCreate(
      AtlasEntity entity,
      String tenant
  ) throws AtlasBaseException {
    EntityResource.ensureEntityUpdate(entity, tenant);
    final String name = (String) entity.getAttribute("name");
    if (name != null) {
      entity.setAttribute("nameLower", name.toLowerCase(Locale.ROOT));
    }
  }

  @DELETE
  @Path("/type/{typeName}/name/{qualifiedName}")
  @DocumentedName("deleteEntityByTypeAndName")
  public void deleteByUniqueAttributes(
      @Suspended final AsyncResponse asyncResponse,
      @Context final HttpHeaders headers,
      @PathParam("typeName") String typeName,
      @PathParam("qualifiedName") String qualifiedName,
      @QueryParam("purge") boolean purge) throws AtlasBaseException {

    // Both path values are length-checked before they are logged or used.
    Servlets.validateQueryParamLength("typeName", typeName);
    Servlets.validateQueryParamLength("qualifiedName", qualifiedName);

    LOG.debug("Delete entity: typeName {}, qualifiedName {}", typeName, qualifiedName);

    Map<String, String> headerProperties =
        requestHeaderBuilder.buildRequestHeaders(headers,
            getSchemaRegistry().config().whitelistHeaders());

    final String tenant = getSchemaRegistry().tenant();
    // Passes the qualified name through QualifiedNameGenerator with the tenant and type, so the
    // tenant prefix is applied before deleting.
    final String entityQualifiedName =
        QualifiedNameGenerator.ensureEntityTenantPrefix(tenant, typeName, qualifiedName);
    try {
      // purge comes from the query parameter and is false when absent; on success the response is
      // a 204 with no body.
      registry.deleteOrPurgeEntityOrForward(tenant, typeName, entityQualifiedName, purge, headerProperties);
      asyncResponse.resume(Response.status(204).build());
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while deleting tag", e);
    }
  }

  // The null return applies to every request method of this resource, including both endpoints
  // above.
  @Override
  public RbacPermissionEntity getRequestRbacPermissionEntity(ContainerRequestContext requestContext) {
    return null;
  }

  @Override
  public RbacPermissionEntity getResponseRbacPermissionEntity(
      ContainerRequestContext requestContext,
      ContainerResponseContext responseContext,
      String resourceMethod) {
     return null;
  }
}
