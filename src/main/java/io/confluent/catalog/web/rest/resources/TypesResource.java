/*
 * REST resource under catalog/v1/types that lists, reads, creates, updates and deletes the
 * tenant's tag definitions and business metadata definitions. List endpoints scan every type in
 * the shared AtlasTypeRegistry and keep those whose name starts with the tenant's type prefix.
 * Single lookups and all writes go through MetadataRegistry, with the tenant passed in. Before any
 * write, each name is given the tenant prefix and its attributes get default settings; the result
 * is then delivered through the suspended AsyncResponse. Two RBAC hooks name the resources a
 * request touches: the request hook handles writes, reading names from the path or body and
 * restoring the body stream, and the response hook handles GETs, reading names from the returned
 * entity with the tenant prefix removed.
 */
package io.confluent.catalog.web.rest.resources;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;

import io.confluent.catalog.DataCatalogConfig;
import io.confluent.catalog.metrics.MetricsManager;
import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.storage.MetadataRegistry;
import io.confluent.catalog.util.CatalogTenantUtils;
import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.catalog.util.RbacConstants;
import io.confluent.catalog.web.rest.entities.BusinessMetadataDefResponse;
import io.confluent.catalog.web.rest.entities.TagDefResponse;
import io.confluent.catalog.web.util.Servlets;
import io.confluent.catalog.web.util.Types;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.rest.exceptions.Errors;
import io.confluent.kafka.schemaregistry.rest.resources.DocumentedName;
import io.confluent.kafka.schemaregistry.rest.resources.RequestHeaderBuilder;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.RestConfigException;
import io.confluent.rest.annotations.PerformanceMetric;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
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
import javax.ws.rs.core.UriInfo;

import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.atlas.model.typedef.AtlasStructDef;
import org.apache.atlas.store.AtlasTypeDefStore;
import org.apache.atlas.type.AtlasBusinessMetadataType;
import org.apache.atlas.type.AtlasClassificationType;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Singleton resource, so one instance and its fields serve every request; per-request tenant data
 * always comes from getSchemaRegistry().tenant() rather than from a field.
 */
@Path(TypesResource.CORE_PATH)
@Singleton
@Service
@Produces({"application/vnd.schemaregistry.v1+json",
    "application/vnd.schemaregistry+json; qs=0.9",
    "application/json; qs=0.5"})
@Consumes({"application/vnd.schemaregistry.v1+json",
    "application/vnd.schemaregistry+json",
    "application/json"
})
public class TypesResource extends SchemaRegistryResource {

  private static final Logger LOG = LoggerFactory.getLogger(TypesResource.class);
  // Used only by getResourcesFromRequestBody, to parse raw request bodies into definition lists
  // for permission checks; the JAX-RS provider does the real body binding for the endpoint
  // methods.
  private static final ObjectMapper MAPPER = new ObjectMapper();

  // Package-visible because it is both the class @Path and the base of the substring matches in
  // getRequestRbacPermissionEntity; changing it moves the endpoints and the RBAC path routing
  // together.
  static final String CORE_PATH = "catalog/v1/types";
  private static final String TAGDEFS_PATH = "/tagdefs";
  private static final String BUSINESSMETADATADEFS_PATH = "/businessmetadatadefs";

  // Store behind the single-definition lookups and every create, update and delete call.
  private final MetadataRegistry registry;
  private final AtlasTypeDefStore typeDefStore;
  // In-memory registry scanned by the two list endpoints; it holds every tenant's types, so those
  // endpoints must filter by name prefix.
  private final AtlasTypeRegistry typeRegistry;
  // Consulted only in createTagDefs, for the tenant's current tag definition count.
  private final MetricsManager metricsManager;
  private final RequestHeaderBuilder requestHeaderBuilder = new RequestHeaderBuilder();
  // Per-tenant cap on tag definitions, read from configuration once at construction; createTagDefs
  // compares it with the existing count plus the incoming batch size.
  private final int tenantMaxTagDefs;

  // Builds a DataCatalogConfig from the schema registry's original properties just to read the tag
  // definition cap; a RestConfigException is rethrown as IllegalArgumentException, so injection
  // fails rather than leaving a half-built resource.
  @Inject
  public TypesResource(SchemaRegistry schemaRegistry,
                       MetadataRegistry registry,
                       AtlasTypeDefStore typeDefStore,
                       AtlasTypeRegistry typeRegistry,
                       MetricsManager metricsManager) {
    super(schemaRegistry);
    try {
      DataCatalogConfig dataCatalogConfig =
          new DataCatalogConfig(schemaRegistry.config().originalProperties());

      this.registry = registry;
      this.typeDefStore = typeDefStore;
      this.typeRegistry = typeRegistry;
      this.metricsManager = metricsManager;
      this.tenantMaxTagDefs = dataCatalogConfig.catalogTenantMaxTagDefs();
    } catch (RestConfigException e) {
      throw new IllegalArgumentException("Could not instantiate TypesResource", e);
    }
  }

  @GET
  @Path(TAGDEFS_PATH)
  @PerformanceMetric("catalog.types.get-tagdefs")
  @Operation(summary = "Bulk retrieval API for retrieving tag definitions.",
          description = "Bulk retrieval API for retrieving tag definitions.",
          responses = {
                  @ApiResponse(responseCode = "200", description = "The tag " +
                          "definitions",
                          content = @Content(array = @ArraySchema(schema =
                          @Schema(implementation = TagDefResponse.class)))),
                  @ApiResponse(responseCode = "400", description = "Bad " +
                          "Request"),
                  @ApiResponse(responseCode = "429", description = "Rate Limit" +
                          " Error"),
                  @ApiResponse(responseCode = "500", description = "Internal " +
                          "Server Error")})
  @DocumentedName("getAllTagDefs")
  public List<TagDefResponse> getAllTagDefs(
          @Parameter(description = "The prefix of a tag definition name")
          @QueryParam("prefix") String prefix,
          @QueryParam("substring") String substring)
          throws AtlasBaseException {
    // Both parameters are optional and may be null; their length is checked before either one is
    // used in matching.
    Servlets.validateQueryParamLength("prefix", prefix);
    Servlets.validateQueryParamLength("substring", substring);

    LOG.debug("Get tag defs: prefix {}", prefix);

    // A null prefix becomes "", so the qualified prefix is the tenant's type prefix by itself and
    // matches every tag type of this tenant; a non-empty prefix narrows the result further.
    String tenantPrefix = QualifiedNameGenerator
            .ensureTypeTenantPrefix(getSchemaRegistry().tenant(),
                    (prefix != null) ? prefix : "");
    // Escaped tenant plus "__", used below to remove the tenant part from a type name so the
    // substring filter only sees the name the user chose; for an escaped tenant t1 this gives
    // t1__.
    String typeTenantPrefix = CatalogTenantUtils.tenantToEscaped(getSchemaRegistry().tenant()) + "__";

    List<TagDefResponse> tagDefs = new ArrayList<>();
    // The registry returns classification types for all tenants; the startsWith check below is
    // what keeps this listing to the caller's tenant.
    for (AtlasClassificationType classificationType:
            typeRegistry.getAllClassificationTypes()) {
      if (classificationType.getTypeName().startsWith(tenantPrefix)) {
        // Null or empty substring means no filter. Otherwise the match ignores case on the name
        // without the tenant part: for t1__PII_email, substring "pii" matches, but "t1" does not,
        // because the tenant part was removed first.
        if (!StringUtils.isEmpty(substring)) {
          String typeName =
                  classificationType.getTypeName().replaceFirst(typeTenantPrefix, "");
          if (!StringUtils.containsIgnoreCase(typeName, substring)) {
            continue;
          }
        }
        // Each matching classification definition is wrapped first as TagDef and then as
        // TagDefResponse, the element type that the RBAC response hook expects for this endpoint.
        TagDef tagDef = new TagDef(classificationType.getClassificationDef());
        tagDefs.add(new TagDefResponse(tagDef));
      }
    }
    // Returns an empty list, never null, when nothing matches.
    return tagDefs;
  }

  @GET
  @Path(TAGDEFS_PATH + "/{tagName}")
  @PerformanceMetric("catalog.types.get-tagdef")
  @Operation(summary = "Get the tag definition with the given name.",
          description = "Get the tag definition with the given name.",
          responses = {
                  @ApiResponse(responseCode = "200", description = "The tag " +
                          "definition", content = @Content(schema = @Schema
                          (implementation = TagDef.class))),
                  @ApiResponse(responseCode = "400", description = "Bad " +
                          "Request"),
                  @ApiResponse(responseCode = "404", description = "Tag " +
                          "definition not found"),
                  @ApiResponse(responseCode = "429", description = "Rate Limit" +
                          " Error"),
                  @ApiResponse(responseCode = "500", description = "Internal " +
                          "Server Error")})
  @DocumentedName("getTagDefByName")
  public TagDef getTagDefByName(
    @Parameter(description = "The name of the tag definiton")
    @PathParam("tagName") String tagName)
    throws AtlasBaseException {

    LOG.debug("Get tag def: tagName {}", tagName);

    // The path name is qualified with the tenant prefix so callers can pass the short name, and
    // the tenant is also passed to the registry for the lookup.
    String tenant = getSchemaRegistry().tenant();
    //form the qualified name
    String qualifiedTagName = QualifiedNameGenerator
      .ensureTypeTenantPrefix(tenant, tagName);
    return registry.getTagDef(tenant, qualifiedTagName);
  }

  @POST
  @Path(TAGDEFS_PATH)
  @PerformanceMetric("catalog.types.create-tagdefs")
  @Operation(summary = "Bulk create API for tag definitions.",
          description = "Bulk create API for tag definitions.",
          responses = {
                  @ApiResponse(responseCode = "200", description = "The tag " +
                          "definitions. Errored tag definitions will have an" +
                          " additional error property.",
                          content = @Content(array =
                          @ArraySchema(schema = @Schema
                                  (implementation = TagDefResponse.class)))),
                  @ApiResponse(responseCode = "400", description = "Bad " +
                          "Request"),
                  @ApiResponse(responseCode = "429", description = "Rate Limit" +
                          " Error"),
                  @ApiResponse(responseCode = "500", description = "Internal " +
                          "Server Error")})
  @DocumentedName("createTagDefs")
  public void createTagDefs(
          @Suspended final AsyncResponse asyncResponse,
          @Context HttpHeaders headers,
          @Parameter(description = "The tag definitions to create") List<TagDef> tagDefs)
          throws AtlasBaseException {
    // Create flow: build the forwarded headers, check the tenant cap, normalize every definition
    // in place, then hand the whole batch to the registry and resume the async response with its
    // per-definition results.
    LOG.debug("Create tag defs: defs {}", tagDefs);
    // Only headers on the configured whitelist are copied into this map, which is passed to the
    // ...OrForward registry call along with the definitions.
    Map<String, String> headerProperties = requestHeaderBuilder.buildRequestHeaders(
            headers, getSchemaRegistry().config().whitelistHeaders()
    );
    String tenant = getSchemaRegistry().tenant();
    // The whole batch counts against the cap before anything is written. Example: cap 1000 with
    // 998 existing, a batch of 3 gives 1001 > 1000 and the request is rejected as BAD_REQUEST; a
    // batch of 2 gives exactly 1000 and is allowed.
    if (metricsManager.getTagDefCount(tenant) + tagDefs.size() > tenantMaxTagDefs) {
      throw new AtlasBaseException(AtlasErrorCode.BAD_REQUEST,
          "Tag Definition Limit Exceeded");
    }
    // Mutates the request objects themselves: the tenant prefix is added to each name and each
    // attribute gets the default max string length. A null or empty attribute list skips the inner
    // loop.
    for (TagDef tagDef: tagDefs) {
      tagDef.ensureTenantPrefix(tenant);
      if (tagDef.getAttributeDefs() != null && !tagDef.getAttributeDefs().isEmpty()) {
        for (AtlasStructDef.AtlasAttributeDef attrDef : tagDef.getAttributeDefs()) {
          Types.setDefaultMaxStrLength(attrDef);
        }
      }
    }

    // The async response is resumed only on success; a SchemaRegistryException is turned into a
    // REST error by Errors and thrown from the method instead.
    try {
      List<TagDefResponse> ret =
              registry.createTagDefsOrForward(getSchemaRegistry().tenant(), tagDefs, headerProperties);
      asyncResponse.resume(ret);
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while creating tag definitions", e);
    }
  }

  @PUT
  @Path(TAGDEFS_PATH)
  @PerformanceMetric("catalog.types.update-tagdefs")
  @Operation(summary = "Bulk update API for tag definitions.",
          description = "Bulk update API for tag definitions.",
          responses = {
                  @ApiResponse(responseCode = "200", description = "The tag " +
                          "definitions. Errored tag definitions will have an" +
                          " additional error property.",
                          content = @Content(array =
                          @ArraySchema(schema = @Schema
                                  (implementation = TagDefResponse.class)))),
                  @ApiResponse(responseCode = "400", description = "Bad " +
                          "Request"),
                  @ApiResponse(responseCode = "429", description = "Rate Limit" +
                          " Error"),
                  @ApiResponse(responseCode = "500", description = "Internal " +
                          "Server Error")})
  @DocumentedName("updateTagDefs")
  public void updateTagDefs(
          @Suspended final AsyncResponse asyncResponse,
          @Context HttpHeaders headers,
          @Parameter(description = "The tag definitions to update") List<TagDef> tagDefs)
          throws AtlasBaseException {
    // Same normalization and delegation as createTagDefs, except that no count check is made here.
    LOG.debug("Update tag defs: defs {}", tagDefs);
    Map<String, String> headerProperties = requestHeaderBuilder.buildRequestHeaders(
            headers, getSchemaRegistry().config().whitelistHeaders()
    );
    String tenant = getSchemaRegistry().tenant();
    // Names must get the same tenant prefix as on create, or the registry would be asked to update
    // a different, unqualified type name.
    for (TagDef tagDef: tagDefs) {
      tagDef.ensureTenantPrefix(tenant);
      if (tagDef.getAttributeDefs() != null && !tagDef.getAttributeDefs().isEmpty()) {
        for (AtlasStructDef.AtlasAttributeDef attrDef : tagDef.getAttributeDefs()) {
          Types.setDefaultMaxStrLength(attrDef);
        }
      }
    }

    try {
      List<TagDefResponse> ret =
              registry.updateTagDefsOrForward(getSchemaRegistry().tenant(), tagDefs, headerProperties);
      asyncResponse.resume(ret);
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while updating tag definitions", e);
    }
  }

  // Deletion takes one short name from the path; it is qualified with the tenant prefix, and
  // success is reported as 204 with no body.
  @DELETE
  @Path(TAGDEFS_PATH + "/{tagName}")
  @PerformanceMetric("catalog.types.delete-tagdef")
  @Operation(summary = "Delete API for tag definition identified by its " +
          "name.",
          description = "Delete API for tag definition identified by its " +
                  "name.",
          responses = {@ApiResponse(responseCode = "204", description = "No " +
                  "Content"),
                           @ApiResponse(responseCode = "400", description =
                                   "Bad Request"),
                           @ApiResponse(responseCode = "429", description =
                                   "Rate Limit Error"),
                           @ApiResponse(responseCode = "500", description =
                                   "Internal Server Error")})
  @DocumentedName("deleteTagDef")
  public void deleteTagDef(
          @Parameter(description = "The name of the tag definition")
          @PathParam("tagName") String tagName,
          @Suspended final AsyncResponse asyncResponse,
          @Context HttpHeaders headers)
          throws AtlasBaseException {
    LOG.debug("Delete tag def: tagName {}", tagName);
    Map<String, String> headerProperties = requestHeaderBuilder.buildRequestHeaders(
            headers, getSchemaRegistry().config().whitelistHeaders()
    );
    String tenant = getSchemaRegistry().tenant();
    // The qualified name goes to the registry, while the RBAC request hook checks permission on
    // the unqualified path value.
    String qualifiedTagName = QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, tagName);

    try {
      registry.deleteTagDefOrForward(getSchemaRegistry().tenant(), qualifiedTagName, headerProperties);
      asyncResponse.resume(Response.status(Response.Status.NO_CONTENT).build());
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while deleting tag definition", e);
    }
  }

  @POST
  @Path(BUSINESSMETADATADEFS_PATH)
  @PerformanceMetric("catalog.types.create-businessmetadatadefs")
  @Operation(summary = "Bulk create API for business metadata definitions.",
          description = "Bulk create API for business metadata " +
                  "definitions.", responses = {
          @ApiResponse(responseCode = "200", description =
                  "The business metadata definitions. Errored " +
                          "business metadata definitions will have an " +
                          "additional error property.",
                  content = @Content(array =
                  @ArraySchema(schema = @Schema
                          (implementation =
                                  BusinessMetadataDefResponse.class)))),
          @ApiResponse(responseCode = "400", description = "Bad Request"),
          @ApiResponse(responseCode = "429", description = "Rate Limit" +
                  " Error"),
          @ApiResponse(responseCode = "500", description = "Internal " +
                  "Server Error")})
  @DocumentedName("createBusinessMetadataDefs")
  public void createBusinessMetadataDefs(
          @Suspended final AsyncResponse asyncResponse,
          @Context HttpHeaders headers,
          @Parameter(description = "The business metadata definitions " +
                  "to create") List<AtlasBusinessMetadataDef> bmDefs)
          throws AtlasBaseException {
    // Business metadata create: each definition's name is qualified in place, its attributes get
    // default max string length and default applicable entity types, and one internal name
    // attribute from Types is appended before the batch goes to the registry.
    LOG.debug("Create business metadata definitions: defs {}", bmDefs);
    Map<String, String> headerProperties = requestHeaderBuilder.buildRequestHeaders(
            headers, getSchemaRegistry().config().whitelistHeaders()
    );
    String tenant = getSchemaRegistry().tenant();
    for (AtlasBusinessMetadataDef bmDef: bmDefs) {
      bmDef.setName(QualifiedNameGenerator
              .ensureTypeTenantPrefix(tenant, bmDef.getName()));

      if (bmDef.getAttributeDefs() != null && !bmDef.getAttributeDefs().isEmpty()) {
        for (AtlasStructDef.AtlasAttributeDef attrDef: bmDef.getAttributeDefs()) {
          Types.setDefaultMaxStrLength(attrDef);
          Types.setDefaultApplicableEntityTypes(attrDef);
        }
      }
      // Appended after the user's attributes have been given defaults, so the defaulting loop
      // never touches this internal attribute; it is added to every definition, including those
      // with no attributes of their own.
      bmDef.addAttribute(Types.createInternalBMNameAttribute());
    }

    try {
      List<BusinessMetadataDefResponse> ret =
              registry.createBusinessMetadataDefsOrForward(getSchemaRegistry().tenant(), bmDefs, headerProperties);
      asyncResponse.resume(ret);
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while creating business metadata definitions", e);
    }
  }

  @GET
  @Path(BUSINESSMETADATADEFS_PATH)
  @PerformanceMetric("catalog.types.get-businessmetadatadefs")
  @Operation(summary = "Bulk retrieval API for retrieving business metadata " +
          "definitions.",
          description = "Bulk retrieval API for retrieving business " +
                  "metadata definitions.",
          responses = {@ApiResponse(responseCode = "200", description =
                  "The business metadata definitions",
                                    content = @Content(array =
                                    @ArraySchema(schema = @Schema(implementation =
                                            BusinessMetadataDefResponse.class)))),
                           @ApiResponse(responseCode = "400", description =
                                   "Bad Request"),
                           @ApiResponse(responseCode = "429", description =
                                   "Rate Limit Error"),
                           @ApiResponse(responseCode = "500", description =
                                   "Internal Server Error")})
  @DocumentedName("getAllBusinessMetadataDefs")
  public List<BusinessMetadataDefResponse> getAllBusinessMetadataDefs(
          @Parameter(description = "The prefix of a business metadata definition name")
          @QueryParam("prefix") String prefix)
          throws AtlasBaseException {
    // Same tenant-prefix filter as getAllTagDefs, but with no substring option.
    Servlets.validateQueryParamLength("prefix", prefix);
    LOG.debug("Get business metadata definitions: prefix {}", prefix);

    String tenantPrefix = QualifiedNameGenerator
            .ensureTypeTenantPrefix(getSchemaRegistry().tenant(),
                    (prefix != null) ? prefix : "");

    List<BusinessMetadataDefResponse> bmDefs = new ArrayList<>();
    // Like the tag listing, this scans every tenant's business metadata types and keeps only those
    // whose name starts with this tenant's qualified prefix.
    for (AtlasBusinessMetadataType bmType: typeRegistry.getAllBusinessMetadataTypes()) {
      if (bmType.getTypeName().startsWith(tenantPrefix)) {
        bmDefs.add(new BusinessMetadataDefResponse(bmType.getBusinessMetadataDef()));
      }
    }
    return bmDefs;
  }

  @GET
  @Path(BUSINESSMETADATADEFS_PATH + "/{bmName}")
  @PerformanceMetric("catalog.types.get-businessmetadatadef")
  @Operation(summary = "Get the business metadata definition with the given" +
          " name.",
          description = "Get the business metadata definition with the " +
                  "given name.",
          responses = {@ApiResponse(responseCode = "200", description =
                  "The business " +
                          "metadata definition",
                                    content = @Content(schema = @Schema(implementation =
                                            AtlasBusinessMetadataDef.class))),
                           @ApiResponse(responseCode = "400", description =
                                   "Bad Request"),
                           @ApiResponse(responseCode = "404", description =
                                   "Business metadata definition not found"),
                           @ApiResponse(responseCode = "429", description =
                                   "Rate Limit Error"),
                           @ApiResponse(responseCode = "500", description =
                                   "Internal Server Error")
                  })
  @DocumentedName("getBusinessMetadataDefByName")
  public AtlasBusinessMetadataDef getBusinessMetadataDefByName(
    @Parameter(description = "The name of the business metadata definition")
    @PathParam("bmName") String bmName)
    throws AtlasBaseException {

    LOG.debug("Get business metadata definition: bmName {}", bmName);
    // Short names from the path are qualified with the tenant prefix before the registry lookup,
    // as in getTagDefByName.
    String tenant = getSchemaRegistry().tenant();
    //form the qualified name
    String qualifiedBMName = QualifiedNameGenerator
      .ensureTypeTenantPrefix(tenant, bmName);
    return registry.getBusinessMetadataDef(tenant, qualifiedBMName);
  }

  @PUT
  @Path(BUSINESSMETADATADEFS_PATH)
  @PerformanceMetric("catalog.types.update-businessmetadatadefs")
  @Operation(summary = "Bulk update API for business metadata definitions.",
          description = "Bulk update API for business metadata " +
                  "definitions.",
          responses = {@ApiResponse(responseCode = "200", description =
                  "The business metadata " +
                          "definitions. Errored business metadata definitions" +
                          " will have an additional error property.",
                                    content = @Content(array =
                                    @ArraySchema(schema = @Schema(implementation =
                                            BusinessMetadataDefResponse.class)))),
                           @ApiResponse(responseCode = "400", description =
                                   "Bad Request"),
                           @ApiResponse(responseCode = "429", description =
                                   "Rate Limit Error"),
                           @ApiResponse(responseCode = "500", description =
                                   "Internal Server Error")})
  @DocumentedName("updateBusinessMetadataDefs")
  public void updateBusinessMetadataDefs(
          @Suspended final AsyncResponse asyncResponse,
          @Context HttpHeaders headers,
          @Parameter(description = "The business metadata definitions " +
                  "to update") List<AtlasBusinessMetadataDef> bmDefs)
          throws AtlasBaseException {
    // Update repeats the create-time normalization exactly, including appending the internal name
    // attribute, so an updated definition keeps the same shape as a created one.
    LOG.debug("Update business metadata definitions: defs {}", bmDefs);
    Map<String, String> headerProperties = requestHeaderBuilder.buildRequestHeaders(
            headers, getSchemaRegistry().config().whitelistHeaders()
    );
    String tenant = getSchemaRegistry().tenant();
    for (AtlasBusinessMetadataDef bmDef: bmDefs) {
      bmDef.setName(QualifiedNameGenerator
              .ensureTypeTenantPrefix(tenant, bmDef.getName()));

      if (bmDef.getAttributeDefs() != null && !bmDef.getAttributeDefs().isEmpty()) {
        for (AtlasStructDef.AtlasAttributeDef attrDef: bmDef.getAttributeDefs()) {
          Types.setDefaultMaxStrLength(attrDef);
          Types.setDefaultApplicableEntityTypes(attrDef);
        }
      }
      bmDef.addAttribute(Types.createInternalBMNameAttribute());
    }

    try {
      List<BusinessMetadataDefResponse> ret =
              registry.updateBusinessMetadataDefsOrForward(getSchemaRegistry().tenant(), bmDefs, headerProperties);
      asyncResponse.resume(ret);
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while updating business metadata definitions", e);
    }
  }

  @DELETE
  @Path(BUSINESSMETADATADEFS_PATH + "/{bmName}")
  @PerformanceMetric("catalog.types.delete-businessmetadatadef")
  @Operation(summary = "Delete API for business metadata definition " +
          "identified by its name.",
          description = "Delete API for business metadata definition " +
                  "identified by its name.",
          responses = {
                  @ApiResponse(responseCode = "204", description =
                          "No Content"),
                  @ApiResponse(responseCode = "400", description =
                          "Bad Request"),
                  @ApiResponse(responseCode = "429", description =
                          "Rate Limit Error"),
                  @ApiResponse(responseCode = "500", description =
                          "Internal Server Error")})
  @DocumentedName("deleteBusinessMetadataDef")
  public void deleteBusinessMetadataDef(
          @Parameter(description = "The name of the business metadata " +
                  "definition") @PathParam("bmName") String bmName,
          @Suspended final AsyncResponse asyncResponse,
          @Context HttpHeaders headers)
          throws AtlasBaseException {
    // Mirrors deleteTagDef: the name is qualified for the registry, and 204 is returned on
    // success.
    LOG.debug("Delete business metadata definition: bmName {}", bmName);
    Map<String, String> headerProperties = requestHeaderBuilder.buildRequestHeaders(
            headers, getSchemaRegistry().config().whitelistHeaders()
    );
    String tenant = getSchemaRegistry().tenant();
    String qualifiedBMName = QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, bmName);

    try {
      registry.deleteBusinessMetadataDefOrForward(getSchemaRegistry().tenant(), qualifiedBMName, headerProperties);
      asyncResponse.resume(Response.status(Response.Status.NO_CONTENT).build());
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while deleting business metadata definition", e);
    }
  }

  // Request-side RBAC hook: returns null for paths outside the two definition collections and for
  // methods other than POST, PUT and DELETE. GETs are covered by the response-side hook.
  @Override
  public SchemaRegistryResource.RbacPermissionEntity getRequestRbacPermissionEntity(ContainerRequestContext requestContext) {
    String cluster = getSchemaRegistry().tenant();
    RbacConstants.RbacOperations operation = getRbacOperation(requestContext.getMethod());
    UriInfo uri = requestContext.getUriInfo();

    // get resourcetype
    RbacConstants.RbacResourceTypes resourceType;
    // Case-insensitive substring match on the request path, with tagdefs tested first. Example:
    // catalog/v1/types/tagdefs/PII becomes CatalogTagDefinition, and
    // catalog/v1/types/businessmetadatadefs becomes CatalogBusinessMetadataDefinition.
    if (StringUtils.containsIgnoreCase(uri.getPath(), CORE_PATH + TAGDEFS_PATH)) {
      resourceType = RbacConstants.RbacResourceTypes.CatalogTagDefinition;
    } else if (StringUtils.containsIgnoreCase(uri.getPath(), CORE_PATH +
            BUSINESSMETADATADEFS_PATH)) {
      resourceType =
              RbacConstants.RbacResourceTypes.CatalogBusinessMetadataDefinition;
    } else {
      return null;
    }

    // Collect the resource from either the request path or the request body.
    String httpMethod = requestContext.getMethod();
    List<RbacPermissionAction> permissionList = null;
    // POST and PUT carry their names in the JSON body, while DELETE carries one name in the path;
    // the body branch has to re-install the entity stream so the endpoint can still read it.
    if (httpMethod.equalsIgnoreCase("POST") || httpMethod.equalsIgnoreCase("PUT")) {
      permissionList = getResourcesFromRequestBody(requestContext, operation, resourceType);
    } else if (httpMethod.equalsIgnoreCase("DELETE")) {
      permissionList = getResourcesFromRequestPath(requestContext, operation, resourceType);
    } else {
      return null;
    }
    // The permission list can be null here when the body could not be read or parsed.
    return new SchemaRegistryResource.RbacPermissionEntity(permissionList, cluster);
  }


  // Response-side RBAC hook, only for GETs: the names to check are taken from the entity the
  // endpoint returned, because the list endpoints decide which names exist.
  @Override
  public SchemaRegistryResource.RbacPermissionEntity getResponseRbacPermissionEntity(ContainerRequestContext requestContext,
                                                                                     ContainerResponseContext responseContext,
                                                                                     String resourceMethod) {

    // Collect the resource from the response body.
    String httpMethod = requestContext.getMethod();
    if (!httpMethod.equalsIgnoreCase("GET")) {
      return null;
    }
    String cluster = getSchemaRegistry().tenant();
    RbacConstants.RbacOperations operation = getRbacOperation(requestContext.getMethod());

    List<RbacPermissionAction> permissionList = null;
    // The cases are the @DocumentedName values of the four GET endpoints; any other method name
    // gets no permission entity.
    switch (resourceMethod) {
      case "getAllTagDefs":
        permissionList = getAllTagDefsRbacPermissionActionList(
                responseContext,
                cluster,
                RbacConstants.RbacResourceTypes.CatalogTagDefinition,
                operation);
        break;
      case "getTagDefByName":
        permissionList = getTagDefsByNameRbacPermissionActionList(
                responseContext,
                cluster,
                RbacConstants.RbacResourceTypes.CatalogTagDefinition,
                operation);
        break;
      case "getAllBusinessMetadataDefs":
        permissionList = getBMDefsRbacPermissionActionList(
                responseContext,
                cluster,
                RbacConstants.RbacResourceTypes.CatalogBusinessMetadataDefinition,
                operation);
        break;
      case "getBusinessMetadataDefByName":
        permissionList = getBMDefsByNameRbacPermissionActionList(
                responseContext,
                cluster,
                RbacConstants.RbacResourceTypes.CatalogBusinessMetadataDefinition,
                operation);
        break;
      default:
        return null;
    }

    // A helper returns null when the entity is not of the expected type, and then no permission
    // entity is produced.
    return permissionList != null ?
            new SchemaRegistryResource.RbacPermissionEntity(permissionList, cluster) : null;
  }

  // Expects the List<TagDefResponse> from getAllTagDefs; any other entity type returns null. Each
  // non-null name has the tenant prefix removed, so t1__PII is checked as PII. Entries with null
  // names are skipped, and an empty list gives an empty action list.
  private List<SchemaRegistryResource.RbacPermissionAction> getAllTagDefsRbacPermissionActionList(
          ContainerResponseContext responseContext,
          String tenant,
          RbacConstants.RbacResourceTypes resourceType,
          RbacConstants.RbacOperations operation) {
    List<SchemaRegistryResource.RbacPermissionAction> actions = new LinkedList<>();
    if (responseContext.getEntity() == null ||
            !(responseContext.getEntity() instanceof List)) {
      return null;
    }
    String typeTenantPrefix = CatalogTenantUtils.tenantToEscaped(tenant) + "__";
    // The cast is unchecked; it relies on this helper being chosen only for getAllTagDefs, whose
    // entity is a list of TagDefResponse.
    List<TagDefResponse> tagDefResponses =
            (List<TagDefResponse>) responseContext.getEntity();
    for (TagDefResponse response : tagDefResponses) {
      if (response.getName() != null) {
        actions.add(new SchemaRegistryResource.RbacPermissionAction(
                response.getName().replaceFirst(typeTenantPrefix, ""), resourceType, operation)
        );
      }
    }
    return actions;
  }

  // Single-entity version for getTagDefByName: the entity must be a TagDef, and its name, without
  // the tenant prefix, becomes the only action. A null name gives an empty list.
  private List<SchemaRegistryResource.RbacPermissionAction> getTagDefsByNameRbacPermissionActionList(
          ContainerResponseContext responseContext,
          String tenant,
          RbacConstants.RbacResourceTypes resourceType,
          RbacConstants.RbacOperations operation) {
    List<SchemaRegistryResource.RbacPermissionAction> actions = new LinkedList<>();
    if (!(responseContext.getEntity() instanceof TagDef)) {
      return null;
    }
    String typeTenantPrefix = CatalogTenantUtils.tenantToEscaped(tenant) + "__";
    TagDef tagDef = (TagDef) responseContext.getEntity();
    if (tagDef.getName() != null) {
      actions.add(new SchemaRegistryResource.RbacPermissionAction(
                tagDef.getName().replaceFirst(typeTenantPrefix, ""), resourceType, operation)
        );
    }
    return actions;
  }

  // Builds at most one action from the tagName path parameter, taken exactly as the client sent
  // it, without the tenant prefix; a missing or empty parameter gives an empty list rather than
  // null.
  private List<SchemaRegistryResource.RbacPermissionAction> getTagDefResourcesFromRequestPath(
          ContainerRequestContext requestContext,
          RbacConstants.RbacOperations operation,
          RbacConstants.RbacResourceTypes resourceType,
          String tenant) {

    List<SchemaRegistryResource.RbacPermissionAction> requests = new LinkedList<>();

    String tagName = Servlets.getPathParameter(requestContext.getUriInfo(), "tagName");
    if (tagName != null && !tagName.isEmpty()) {
      requests.add(new SchemaRegistryResource.RbacPermissionAction(
              tagName, resourceType, operation));
    }

    return requests;
  }

  // Same as the tag version, but reads the bmName path parameter, matching the {bmName} template
  // of the business metadata delete endpoint.
  private List<SchemaRegistryResource.RbacPermissionAction> getBMDefResourcesFromRequestPath(
          ContainerRequestContext requestContext,
          RbacConstants.RbacOperations operation,
          RbacConstants.RbacResourceTypes resourceType,
          String tenant) {

    List<SchemaRegistryResource.RbacPermissionAction> requests = new LinkedList<>();

    String bmName = Servlets.getPathParameter(requestContext.getUriInfo(), "bmName");
    if (bmName != null && !bmName.isEmpty()) {
      requests.add(new SchemaRegistryResource.RbacPermissionAction(
              bmName, resourceType, operation));
    }

    return requests;
  }

  // Expects the List<BusinessMetadataDefResponse> from getAllBusinessMetadataDefs; each non-null
  // name has the tenant prefix removed before it becomes an action.
  private List<SchemaRegistryResource.RbacPermissionAction> getBMDefsRbacPermissionActionList(
          ContainerResponseContext responseContext,
          String tenant,
          RbacConstants.RbacResourceTypes resourceType,
          RbacConstants.RbacOperations operation ) {
    List<SchemaRegistryResource.RbacPermissionAction> actions = new LinkedList<>();
    if (!(responseContext.getEntity() instanceof List)) {
      return null;
    }
    String typeTenantPrefix = CatalogTenantUtils.tenantToEscaped(tenant) + "__";
    List<BusinessMetadataDefResponse> defResponses =
            (List<BusinessMetadataDefResponse>) responseContext.getEntity();
    for (BusinessMetadataDefResponse response : defResponses) {
      if (response.getName() != null) {
        actions.add(new SchemaRegistryResource.RbacPermissionAction(
                response.getName().replaceFirst(typeTenantPrefix, ""), resourceType, operation)
        );
      }
    }
    return actions;
  }

  // For getBusinessMetadataDefByName the entity must be an AtlasBusinessMetadataDef; its name,
  // without the tenant prefix, is the only action.
  private List<SchemaRegistryResource.RbacPermissionAction> getBMDefsByNameRbacPermissionActionList(
          ContainerResponseContext responseContext,
          String tenant,
          RbacConstants.RbacResourceTypes resourceType,
          RbacConstants.RbacOperations operation) {
    List<SchemaRegistryResource.RbacPermissionAction> actions = new LinkedList<>();
    if (!(responseContext.getEntity() instanceof AtlasBusinessMetadataDef)) {
      return null;
    }
    String typeTenantPrefix = CatalogTenantUtils.tenantToEscaped(tenant) + "__";
    AtlasBusinessMetadataDef bmDef = (AtlasBusinessMetadataDef) responseContext.getEntity();
    if (bmDef.getName() != null) {
      actions.add(new SchemaRegistryResource.RbacPermissionAction(
              bmDef.getName().replaceFirst(typeTenantPrefix, ""), resourceType, operation)
      );
    }
    return actions;
  }

  // Chooses the path parameter by resource type: tagName for tag definitions, bmName for business
  // metadata. Any other type gives null.
  private List<SchemaRegistryResource.RbacPermissionAction> getResourcesFromRequestPath(
          ContainerRequestContext requestContext,
          RbacConstants.RbacOperations operation,
          RbacConstants.RbacResourceTypes resourceType

  ) {
    String tenant = getSchemaRegistry().tenant();
    if (resourceType.equals(RbacConstants.RbacResourceTypes.CatalogTagDefinition)) {
      return getTagDefResourcesFromRequestPath(requestContext, operation, resourceType, tenant);
    } else if (resourceType.equals(RbacConstants.RbacResourceTypes.CatalogBusinessMetadataDefinition)) {
      return getBMDefResourcesFromRequestPath(requestContext, operation, resourceType, tenant);
    }

    return null;
  }

  // Reads the whole request body as UTF-8, parses it as a list of the definition type that matches
  // the resource type, and makes one action per name as the client sent it, before the endpoint
  // adds any tenant prefix.
  private List<SchemaRegistryResource.RbacPermissionAction> getResourcesFromRequestBody(
          ContainerRequestContext requestContext,
          RbacConstants.RbacOperations operation,
          RbacConstants.RbacResourceTypes resourceType

) {
    List<SchemaRegistryResource.RbacPermissionAction> requests = new LinkedList<>();

    try {
      // read the request body
      String json = IOUtils.toString(requestContext.getEntityStream(), Charsets.UTF_8);

      // A resource type other than the two definition types skips parsing, and the body is
      // re-installed with an empty action list.
      if (resourceType.equals(RbacConstants.RbacResourceTypes.CatalogTagDefinition)) {
        List<TagDef> tagDefs = MAPPER.readValue(json, new TypeReference<List<TagDef>>() {
        });

        for (TagDef tagDef: tagDefs) {
            requests.add(new SchemaRegistryResource.RbacPermissionAction(tagDef.getName(), resourceType, operation));
        }
      } else if (resourceType.equals(RbacConstants.RbacResourceTypes.CatalogBusinessMetadataDefinition)) {
        List<AtlasBusinessMetadataDef> bmDefs =
                MAPPER.readValue(json, new TypeReference<List<AtlasBusinessMetadataDef>>() {
                });

        for (AtlasBusinessMetadataDef bmDef: bmDefs) {
          requests.add(new SchemaRegistryResource.RbacPermissionAction(bmDef.getName(), resourceType, operation));
        }
      }

      // re-initialize the resource request body stream
      InputStream in = IOUtils.toInputStream(json, StandardCharsets.UTF_8);
      requestContext.setEntityStream(in);
      return requests;
    } catch (IOException e) {
      LOG.error("TypeResource: Exception when getting resource name from request body. uri = {} error = {}", requestContext.getUriInfo().getAbsolutePath(), e.getMessage());
      return null;
    }
  }
}
