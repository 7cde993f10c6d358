/*
 * Serves the catalog entity REST endpoints: fetching one entity, partially updating entities, and
 * reading, creating, updating and deleting the tags, business metadata and schema tags on
 * entities. Each handler takes the tenant from the schema registry, adds the tenant prefix to
 * incoming type and qualified names, and checks through MetadataRegistry that target entities
 * exist. Reads then go to the Atlas entity store, while writes go to a registry ...OrForward call
 * whose result resumes the suspended async response. Two RBAC hooks build permission lists from
 * request bodies and paths, or from returned GET bodies, and a null list marks a lookup that
 * failed.
 */
package io.confluent.catalog.web.rest.resources;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;

import io.confluent.catalog.DataCatalogConfig;
import io.confluent.catalog.model.ModelConstants;
import io.confluent.catalog.model.instance.BusinessMetadata;
import io.confluent.catalog.model.instance.SchemaMetadata;
import io.confluent.catalog.model.instance.Tag;
import io.confluent.catalog.storage.MetadataRegistry;
import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.catalog.util.RbacConstants;
import io.confluent.catalog.util.RbacUtils;
import io.confluent.catalog.util.TenantUtils;
import io.confluent.catalog.web.rest.entities.BusinessMetadataResponse;
import io.confluent.catalog.web.rest.entities.SchemaTagsResponse;
import io.confluent.catalog.web.rest.entities.TagResponse;
import io.confluent.catalog.web.util.Servlets;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.rest.exceptions.Errors;
import io.confluent.kafka.schemaregistry.rest.resources.RequestHeaderBuilder;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.RestConfigException;
import io.confluent.rest.annotations.PerformanceMetric;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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
import org.apache.atlas.model.TypeCategory;
import org.apache.atlas.model.instance.AtlasClassification;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasStruct;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.apache.atlas.repository.store.graph.AtlasEntityStore;
import org.apache.atlas.type.AtlasEntityType;
import org.apache.atlas.type.AtlasStructType;
import org.apache.atlas.type.AtlasType;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Registered both as a JAX-RS singleton and as a Spring service, so one instance and its final
 * fields serve all concurrent requests. Per the qs weights, the versioned media type ranks first,
 * ahead of the generic one at 0.9 and plain JSON at 0.5.
 */
@Path("catalog/v1/entity")
@Singleton
@Service
@Produces({ "application/vnd.schemaregistry.v1+json", "application/vnd.schemaregistry+json; qs=0.9",
    "application/json; qs=0.5" })
@Consumes({ "application/vnd.schemaregistry.v1+json", "application/vnd.schemaregistry+json",
    "application/json" })
public class EntityResource extends SchemaRegistryResource {

  private static final Logger LOG = LoggerFactory.getLogger(EntityResource.class);

  // One shared Jackson mapper that only the request-side RBAC hook uses, to parse buffered request
  // bodies into tags, business metadata, schema metadata or entities.
  private static final ObjectMapper MAPPER = new ObjectMapper();

  // These path pieces are matched case-insensitively against request URIs in
  // getRequestRbacPermissionEntity. CORE_PATH repeats the class-level Path value, so if either
  // changes the other must change too, or classification falls to the invalid-resource branch.
  private static final String CORE_PATH = "catalog/v1/entity";
  private static final String TAG_PATH = "/tags";
  private static final String SCHEMA_TAG_PATH = "/schematags";
  private static final String BUSINESSMETADATA_PATH = "/businessmetadata";

  private final MetadataRegistry registry;
  private final AtlasTypeRegistry typeRegistry;
  private final AtlasEntityStore entityStore;
  // Attribute names that a partial update may carry. It holds the configured names plus
  // qualifiedName and tenant, and is fixed after construction.
  private final Set<String> modifiableAttrs;
  // Any attribute name starting with this configured prefix is also accepted by a partial update,
  // even if it is not in modifiableAttrs.
  private final String modifiableAttrsPrefix;

  // Turns the whitelisted incoming headers into a map, which each write handler passes to its
  // registry ...OrForward call.
  private final RequestHeaderBuilder requestHeaderBuilder = new RequestHeaderBuilder();

  @Inject
  public EntityResource(
      SchemaRegistry schemaRegistry,
      MetadataRegistry registry,
      AtlasTypeRegistry typeRegistry,
      AtlasEntityStore entityStore) {
    super(schemaRegistry);
    try {
      // Catalog settings are parsed from the schema registry's original properties. A
      // RestConfigException from that parse becomes an IllegalArgumentException, so a bad setting
      // stops the resource from being built.
      DataCatalogConfig dataCatalogConfig =
          new DataCatalogConfig(schemaRegistry.config().originalProperties());
      this.registry = registry;
      this.typeRegistry = typeRegistry;
      this.entityStore = entityStore;
      // The configured names are copied into a mutable HashSet so that the two names
      // ensureEntityUpdate always writes can be added beside them.
      Set<String> modifiableAttrs =
          new HashSet<>(dataCatalogConfig.catalogEntityModifiableAttrs());
      modifiableAttrs.add("qualifiedName");
      modifiableAttrs.add("tenant");
      this.modifiableAttrs = modifiableAttrs;
      this.modifiableAttrsPrefix = dataCatalogConfig.catalogEntityModifiableAttrsPrefix();
    } catch (RestConfigException e) {
      throw new IllegalArgumentException("Could not instantiate TypesResource", e);
    }
  }

  // Looks up the entity by tenant, type and qualified name. It rejects the entity unless it
  // belongs to the caller's tenant and is not deprecated, and hides internal attributes before
  // returning. The response RBAC hook switches on the string getByUniqueAttributes, which matches
  // this method's name; renaming one without the other makes that hook return null for this
  // endpoint.
  @GET
  @Path("/type/{typeName}/name/{qualifiedName}")
  @PerformanceMetric("catalog.entity.get-entity")
  @Operation(summary = "Fetch complete definition of an entity given its type and unique attribute.",
      description = "Fetch complete definition of an entity given its type and unique attribute.",
      responses = {
          @ApiResponse(responseCode = "200", description = "The entity",
              content = @Content(
                  schema = @Schema(implementation = AtlasEntity.AtlasEntityWithExtInfo.class))),
          @ApiResponse(responseCode = "400", description = "Bad Request"),
          @ApiResponse(responseCode = "404", description = "Entity not found"),
          @ApiResponse(responseCode = "429", description = "Rate Limit Error"),
          @ApiResponse(responseCode = "500", description = "Internal Server Error")})
  @io.confluent.kafka.schemaregistry.rest.resources.DocumentedName("getEntityByTypeAndName")
  public AtlasEntity.AtlasEntityWithExtInfo getByUniqueAttributes(
      @Parameter(description = "The type of the entity")
      @PathParam("typeName") String typeName,
      @Parameter(description = "The qualified name of the entity")
      @PathParam("qualifiedName") String qualifiedName,
      @Parameter(description = "Whether to only populate header and schema attributes")
      @QueryParam("minExtInfo") @DefaultValue("false") boolean minExtInfo,
      @Parameter(description = "Whether to ignore relationships")
      @QueryParam("ignoreRelationships") @DefaultValue("false") boolean ignoreRelationships,
      @Parameter(description = "If not null, include internal attributes that start with "
          + "this prefix")
      @QueryParam("includeInternalPrefix") String includeInternalPrefix)
      throws AtlasBaseException {
    // Both path values pass through the length check before they reach the log or the registry.
    Servlets.validateQueryParamLength("typeName", typeName);
    Servlets.validateQueryParamLength("qualifiedName", qualifiedName);

    LOG.debug("Get entity: typeName {}, qualifiedName {}, minExtInfo {}, "
            + "ignoreRelationships {}, includeInternalPrefix {}", typeName, qualifiedName, minExtInfo,
        ignoreRelationships, includeInternalPrefix);

    // The tenant comes from the schema registry, not from the request. It serves both as the
    // lookup key and as the value the entity's own tenant attribute must equal.
    String tenant = getSchemaRegistry().tenant();
    AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo =
        registry.getEntity(
            tenant, typeName, qualifiedName,
            minExtInfo, ignoreRelationships);
    // A foreign-tenant or deprecated entity is reported with the same
    // not-found-by-unique-attribute code as a missing one, so the caller cannot tell these cases
    // apart.
    validateEntity(tenant, entityWithExtInfo, AtlasErrorCode.INSTANCE_BY_UNIQUE_ATTRIBUTE_NOT_FOUND,
        typeName, qualifiedName);

    // Scrubbing runs after validation, because validation reads the tenant attribute from the map
    // that scrubbing replaces.
    scrubInternalAttributes(entityWithExtInfo, includeInternalPrefix);
    return entityWithExtInfo;
  }

  // Replaces the entity's attribute map with a filtered copy. A name starting with __ survives
  // only when includeInternalPrefix is given and the name starts with __ followed by that prefix.
  // For example, with prefix abc, __abcName is kept and __guid is dropped; with no prefix, every
  // __ name is dropped. Names without __ are always kept.
  private void scrubInternalAttributes(AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo,
      String includeInternalPrefix) {
    AtlasEntity entity = entityWithExtInfo.getEntity();

    // Remove attributes that start with __ as these are Atlas internal properties
    Map<String, Object> oldAttrsList = entity.getAttributes();
    // A null or empty source map still leads to an empty map being set, never null, so later
    // readers of getAttributes get a map.
    Map<String, Object> newAttrsList = new HashMap<>();
    if (oldAttrsList != null && !oldAttrsList.isEmpty()) {
      for (Map.Entry<String, Object> entry : oldAttrsList.entrySet()) {
        String attrName = entry.getKey();
        if (attrName.startsWith("__")
            && (includeInternalPrefix == null
            || !attrName.startsWith("__" + includeInternalPrefix))) {
          continue;
        }
        newAttrsList.put(entry.getKey(), entry.getValue());
      }
    }
    entity.setAttributes(newAttrsList);
  }

  // Handles PUT on the bare entity path. The update flows in a fixed order: tenant and prefix
  // normalization of every entity, then the attribute allow-list check, then one registry call. A
  // failing check therefore throws before anything is written or forwarded.
  @PUT
  @PerformanceMetric
  @io.confluent.kafka.schemaregistry.rest.resources.DocumentedName("partialEntityUpdate")
  public void partialUpdateByUniqueAttributes(
      @Suspended final AsyncResponse asyncResponse,
      @Context HttpHeaders headers,
      AtlasEntity.AtlasEntityWithExtInfo entity)
      throws AtlasBaseException {
    LOG.debug("Partially update entity: entity {}", entity);

    // A missing body, or a body without a top-level entity, fails with INVALID_PARAMETERS before
    // any header or tenant work.
    if (entity == null || entity.getEntity() == null) {
      throw new AtlasBaseException(AtlasErrorCode.INVALID_PARAMETERS, "no entity to update");
    }

    // The header map is built only from headers named in the registry's whitelist configuration
    // and travels with the update to partiallyUpdateEntityOrForward.
    Map<String, String> headerProperties = requestHeaderBuilder
        .buildRequestHeaders(headers, getSchemaRegistry().config().whitelistHeaders());

    String tenant = getSchemaRegistry().tenant();

    // ensureEntityUpdate changes the entities in place, so the request object sent to the registry
    // below carries tenant-prefixed names and the overwritten tenant.
    ensureEntityUpdate(entity.getEntity(), tenant);
    // Referred entities get the same normalization as the top-level one, since they are written in
    // the same request.
    if (entity.getReferredEntities() != null) {
      for (AtlasEntity referredEntity : entity.getReferredEntities().values()) {
        ensureEntityUpdate(referredEntity, tenant);
      }
    }

    // ensureEntityUpdate has already written "tenant" and "qualifiedName" into the attribute map.
    // Those two names must stay in modifiableAttrs, which the constructor guarantees, or every
    // update would be rejected. The top-level entity's attributes and those of the referred
    // entities are checked here. The first attribute outside the allowed set and prefix fails the
    // whole request before anything is written.
    List<AtlasEntity> checkedEntities = new ArrayList<>();
    // Gathering the top-level and referred entities into one list lets a single loop apply the
    // same allow-list rule to every entity in the body.
    checkedEntities.add(entity.getEntity());
    if (entity.getReferredEntities() != null) {
      checkedEntities.addAll(entity.getReferredEntities().values());
    }
    for (AtlasEntity checkedEntity : checkedEntities) {
      for (String attrName : checkedEntity.getAttributes().keySet()) {
        if (!modifiableAttrs.contains(attrName)
            && !attrName.startsWith(modifiableAttrsPrefix)) {
          // The type registry is consulted only to put the rejected attribute's type name into the
          // error message.
          AtlasEntityType entityType = typeRegistry.getEntityTypeByName(
              checkedEntity.getTypeName());
          AtlasStructType.AtlasAttribute attr = entityType.getAttribute(attrName);
          AtlasType attrType = attr.getAttributeType();
          throw new AtlasBaseException(AtlasErrorCode.ATTRIBUTE_UPDATE_NOT_SUPPORTED, attrName,
              attrType.getTypeName());
        }
      }
    }

    // A SchemaRegistryException from the registry is turned into the schema registry's REST error.
    // AtlasBaseExceptions thrown by the checks above propagate as they are.
    try {
      EntityMutationResponse ret =
          registry.partiallyUpdateEntityOrForward(tenant, entity, headerProperties);
      // The mutation response from the registry becomes the HTTP response body.
      asyncResponse.resume(ret);
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while partially " +
          "updating entity", e);
    }
  }

  // Prepares one entity for a write. It overwrites tenant, requires a known type prefix and a
  // qualifiedName, and rewrites that qualifiedName and each relationship's unique qualifiedName to
  // carry the tenant prefix. The entity is changed in place: the tenant is already set before the
  // type check can throw. The method is protected static, so subclasses and package code can reuse
  // it without an instance.
  protected static void ensureEntityUpdate(AtlasEntity entity, String tenant)
      throws AtlasBaseException {
    // always overwrite the tenant attribute
    entity.setAttribute("tenant", tenant);

    // prefix the qualified name
    String typeName = entity.getTypeName();
    // The type-name check runs before qualifiedName is read, so an unknown type is reported even
    // when qualifiedName is also absent.
    if (!ModelConstants.hasValidPrefix(typeName)) {
      throw new AtlasBaseException(AtlasErrorCode.UNKNOWN_TYPENAME, typeName);
    }

    String qualifiedName =
        (String) entity.getAttribute("qualifiedName");
    // Only a missing qualifiedName is rejected here; any value present is passed on to the
    // prefixing step.
    if (qualifiedName == null) {
      throw new AtlasBaseException(AtlasErrorCode.MISSING_MANDATORY_QUALIFIED_NAME);
    }
    // The prefixed name replaces the attribute, so the allow-list check and the registry see the
    // tenant form.
    String entityQualifiedName =
        QualifiedNameGenerator.ensureEntityTenantPrefix(tenant, typeName, qualifiedName);
    entity.setAttribute("qualifiedName", entityQualifiedName);

    // prefix the qualified names inside the relationships
    Map<String, Object> relationshipAttrs = entity.getRelationshipAttributes();
    // Only relationship values that are maps, and that hold a uniqueAttributes map, are touched.
    // Other shapes are left exactly as sent.
    if (relationshipAttrs != null) {
      for (Map.Entry<String, Object> entry : relationshipAttrs.entrySet()) {
        Object relAttrs = entry.getValue();
        if (!(relAttrs instanceof Map)) {
          continue;
        }
        Map<String, Object> map = (Map<String, Object>) relAttrs;
        Object uniqueAttrs = map.get("uniqueAttributes");
        if (uniqueAttrs instanceof Map) {
          // The owning entity's typeName, not the related entity's, is the type passed when
          // prefixing the related qualifiedName.
          ensureEntityTenantPrefixForQualifiedName(tenant, typeName,
              (Map<String, Object>) uniqueAttrs);
        }
      }
    }
  }

  // Rewrites qualifiedName in the given map to its tenant-prefixed form and leaves the map
  // untouched when that key is absent. A non-string value is converted with toString, so the
  // stored result is always a String.
  private static void ensureEntityTenantPrefixForQualifiedName(
      String tenant, String typeName, Map<String, Object> map) {
    Object qualifiedName = map.get("qualifiedName");
    if (qualifiedName != null) {
      String newQualifiedName = QualifiedNameGenerator.ensureEntityTenantPrefix(
          tenant, typeName, qualifiedName.toString());
      map.put("qualifiedName", newQualifiedName);
    }
  }

  // Returns one TagResponse per classification on the entity. The tenant-prefixed name only labels
  // the returned tags, while the guid lookup takes the raw qualifiedName. The response RBAC hook
  // matches this method by the string getTags.
  @GET
  @Path("/type/{typeName}/name/{qualifiedName}/tags")
  @PerformanceMetric("catalog.entity.get-tags")
  @Operation(summary = "Gets the list of classifications for a given entity represented by a "
      + "qualifed name.",
      description = "Gets the list of classifications for a given entity represented by a"
          + " qualifed name.",
      responses = {
          @ApiResponse(responseCode = "200", description = "The tags",
              content = {@Content(
                  array = @ArraySchema(schema = @Schema(implementation = TagResponse.class)))}),
          @ApiResponse(responseCode = "400", description = "Bad Request"),
          @ApiResponse(responseCode = "404", description = "Entity not found"),
          @ApiResponse(responseCode = "429", description = "Rate Limit Error"),
          @ApiResponse(responseCode = "500", description = "Internal Server Error")})
  @io.confluent.kafka.schemaregistry.rest.resources.DocumentedName("getTags")
  public List<TagResponse> getTags(
      @Parameter(description = "The type of the entity")
      @PathParam("typeName") String typeName,
      @Parameter(description = "The qualified name of the entity")
      @PathParam("qualifiedName") String qualifiedName)
      throws AtlasBaseException {
    Servlets.validateQueryParamLength("typeName", typeName);
    Servlets.validateQueryParamLength("qualifiedName", qualifiedName);

    LOG.debug("Get entity tags: typeName {}, qualifiedName {}", typeName, qualifiedName);

    // The tenant is read once and used both to prefix the label name and as the lookup key.
    String tenant = getSchemaRegistry().tenant();
    String entityQualifiedName =
        QualifiedNameGenerator.ensureEntityTenantPrefix(tenant, typeName, qualifiedName);
    // get guid, also checks whether entity exists
    String guid = registry.getGuid(tenant, typeName, qualifiedName);

    // Classifications are read by guid straight from the Atlas entity store, so an entity with no
    // tags yields an empty list.
    List<AtlasClassification> classifications = entityStore.getClassifications(guid);
    // Each classification is wrapped with the request's type name and the prefixed entity name, so
    // every returned tag names the same entity.
    List<TagResponse> tags = classifications.stream()
        .map(classification -> new TagResponse(
            new Tag(classification, typeName, entityQualifiedName))).collect(Collectors.toList());
    return tags;
  }

  // Checks each tag's target entity synchronously, then hands the whole list to
  // createTagsOrForward. A getGuid failure for any tag aborts the request before anything is
  // written. Otherwise the registry returns per-tag results, where errored tags carry an error
  // property.
  @POST
  @Path(TAG_PATH)
  @Operation(summary = "Bulk API to create multiple tags.",
      description = "Bulk API to create multiple tags.",
      responses = {
          @ApiResponse(responseCode = "200", description =
              "The tags. Errored tags will have an additional error property.",
              content = {@Content(
                  array = @ArraySchema(schema = @Schema(implementation = TagResponse.class)))}),
          @ApiResponse(responseCode = "400", description = "Bad Request"),
          @ApiResponse(responseCode = "429", description = "Rate Limit Error"),
          @ApiResponse(responseCode = "500", description = "Internal Server Error")})
  @io.confluent.kafka.schemaregistry.rest.resources.DocumentedName("createTags")
  public void createTags(
      @Suspended final AsyncResponse asyncResponse,
      @Context HttpHeaders headers,
      @Parameter(description = "The tags")
      List<Tag> tags)
      throws AtlasBaseException {
    LOG.debug("Create entity tags: tags {}", tags);

    Map<String, String> headerProperties = requestHeaderBuilder
        .buildRequestHeaders(headers, getSchemaRegistry().config().whitelistHeaders());

    // The same tenant value drives both the prefixing of each tag and the existence lookups.
    String tenant = getSchemaRegistry().tenant();
    // Add tenant prefix to type name
    for (Tag tag : tags) {
      // ensureTenantPrefix must run before the entity type and name are read, because the
      // existence check below uses the values it leaves on the tag.
      tag.ensureTenantPrefix(tenant);

      // validates that entity exists
      String typeName = tag.getEntityType();
      String qualifiedName = tag.getEntityName();
      // The returned guid is discarded; the call is kept only because it throws for an entity it
      // cannot find.
      registry.getGuid(tenant, typeName, qualifiedName);
      tag.setEntityName(qualifiedName);
    }
    try {
      // The tag objects mutated in the loop above are the ones sent to the registry, so their
      // prefixed names are what gets written.
      List<TagResponse> ret = registry.createTagsOrForward(
          getSchemaRegistry().tenant(), tags, headerProperties);
      asyncResponse.resume(ret);
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while creating tags", e);
    }
  }

  // Follows the same steps as createTags but ends in updateTagsOrForward. Both handlers take the
  // same Tag JSON that the request RBAC hook parses, so a change to the Tag shape affects the
  // handlers and the hook together.
  @PUT
  @Path(TAG_PATH)
  @Operation(summary = "Bulk API to update multiple tags.",
      description = "Bulk API to update multiple tags.",
      responses = {
          @ApiResponse(responseCode = "200", description =
              "The tags. Errored tags will have an additional error property.",
              content = {@Content(
                  array = @ArraySchema(schema = @Schema(implementation = TagResponse.class)))}),
          @ApiResponse(responseCode = "400", description = "Bad Request"),
          @ApiResponse(responseCode = "429", description = "Rate Limit Error"),
          @ApiResponse(responseCode = "500", description = "Internal Server Error")})
  @io.confluent.kafka.schemaregistry.rest.resources.DocumentedName("updateTags")
  public void updateTags(
      @Suspended final AsyncResponse asyncResponse,
      @Context HttpHeaders headers,
      @Parameter(description = "The tags")
      List<Tag> tags)
      throws AtlasBaseException {
    LOG.debug("Update entity tags: tags {}", tags);

    Map<String, String> headerProperties = requestHeaderBuilder
        .buildRequestHeaders(headers, getSchemaRegistry().config().whitelistHeaders());

    String tenant = getSchemaRegistry().tenant();
    // Add tenant prefix to type name
    for (Tag tag : tags) {
      tag.ensureTenantPrefix(tenant);

      // validates that entity exists
      String typeName = tag.getEntityType();
      String qualifiedName = tag.getEntityName();
      // The lookup throws for an entity it cannot find, which stops the whole batch before the
      // registry is called.
      registry.getGuid(tenant, typeName, qualifiedName);

      tag.setEntityName(qualifiedName);
    }
    try {
      List<TagResponse> ret = registry.updateTagsOrForward(
          getSchemaRegistry().tenant(), tags, headerProperties);
      // The per-tag results, including any error entries, become the response body.
      asyncResponse.resume(ret);
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while updating tags", e);
    }
  }

  // Deletes one tag from one entity. It prefixes both the tag type name and the entity qualified
  // name for the tenant, delegates to the registry, and answers 204 with no body on success. The
  // write permission for this path comes from the typeName and qualifiedName path parameters in
  // getResourcesForDeleteRequest.
  @DELETE
  @Path("/type/{typeName}/name/{qualifiedName}/tags/{tagName}")
  @Operation(summary = "Delete a tag on an entity.",
      description = "Delete a tag on an entity.",
      responses = {
          @ApiResponse(responseCode = "204", description = "No Content"),
          @ApiResponse(responseCode = "400", description = "Bad Request"),
          @ApiResponse(responseCode = "429", description = "Rate Limit Error"),
          @ApiResponse(responseCode = "500", description = "Internal Server Error")})
  @io.confluent.kafka.schemaregistry.rest.resources.DocumentedName("deleteTag")
  public void deleteTag(
      @Suspended final AsyncResponse asyncResponse,
      @Context HttpHeaders headers,
      @Parameter(description = "The type of the entity")
      @PathParam("typeName") String typeName,
      @Parameter(description = "The qualified name of the entity")
      @PathParam("qualifiedName") String qualifiedName,
      @Parameter(description = "The name of the tag")
      @PathParam("tagName") String tagName)
      throws AtlasBaseException {
    LOG.debug("Delete entity tag: typeName {}, qualifiedName {}, tagName {}", typeName,
        qualifiedName, tagName);

    Map<String, String> headerProperties = requestHeaderBuilder
        .buildRequestHeaders(headers, getSchemaRegistry().config().whitelistHeaders());

    String tenant = getSchemaRegistry().tenant();
    // Tag names are type names, so they take the type prefix, while the entity name takes the
    // entity prefix, which also depends on typeName.
    String qualifiedTagName = QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, tagName);
    String entityQualifiedName =
        QualifiedNameGenerator.ensureEntityTenantPrefix(tenant, typeName, qualifiedName);
    try {
      registry.deleteTagOrForward(getSchemaRegistry().tenant(),
          typeName, entityQualifiedName, qualifiedTagName, headerProperties);
      // An explicit 204 response is resumed because the method itself returns void.
      asyncResponse.resume(Response.status(204).build());
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while deleting tag", e);
    }
  }

  // Returns one response per business metadata set on the entity. The getBusinessAttributes map is
  // keyed by business metadata type name, and each value holds that type's attributes; every entry
  // is wrapped as an AtlasStruct with the request's type name and the prefixed entity name. The
  // response RBAC hook matches this method by the string getBusinessMetadata.
  @GET
  @Path("/type/{typeName}/name/{qualifiedName}/businessmetadata")
  @Operation(summary = "Gets the list of business metadata for a given entity represented by a "
      + "qualified name.",
      description = "Gets the list of business metadata for a given entity represented by a"
          + " qualified name.",
      responses = {
          @ApiResponse(responseCode = "200", description = "The business metadata",
              content = {
                  @Content(array = @ArraySchema(
                      schema = @Schema(implementation = BusinessMetadataResponse.class)))}),
          @ApiResponse(responseCode = "400", description = "Bad Request"),
          @ApiResponse(responseCode = "404", description = "Entity not found"),
          @ApiResponse(responseCode = "429", description = "Rate Limit Error"),
          @ApiResponse(responseCode = "500", description = "Internal Server Error")})
  @io.confluent.kafka.schemaregistry.rest.resources.DocumentedName("getBusinessMetadata")
  public List<BusinessMetadataResponse> getBusinessMetadata(
      @Parameter(description = "The type of the entity")
      @PathParam("typeName") String typeName,
      @Parameter(description = "The qualified name of the entity")
      @PathParam("qualifiedName") String qualifiedName)
      throws AtlasBaseException {
    Servlets.validateQueryParamLength("typeName", typeName);
    Servlets.validateQueryParamLength("qualifiedName", qualifiedName);

    LOG.debug("Get entity business metadata: typeName {}, qualifiedName {}", typeName,
        qualifiedName);

    String tenant = getSchemaRegistry().tenant();
    String entityQualifiedName =
        QualifiedNameGenerator.ensureEntityTenantPrefix(tenant, typeName, qualifiedName);
    // get guid, also checks whether entity exists
    String guid = registry.getGuid(tenant, typeName, qualifiedName);

    // The full entity is loaded by guid only to read its business attributes.
    Map<String, Map<String, Object>> businessAttributes =
        entityStore.getById(guid).getEntity().getBusinessAttributes();
    // An entity with no business attributes returns an empty list rather than null.
    if (businessAttributes == null) {
      return new ArrayList<>();
    }
    return businessAttributes.entrySet().stream().map(
        (bm) -> new BusinessMetadataResponse(
            new BusinessMetadata(
                new AtlasStruct(bm.getKey(), bm.getValue()), typeName, entityQualifiedName)))
        .collect(Collectors.toList());
  }

  // Checks each business metadata's target entity, records its type name without the tenant prefix
  // under __bmName, then hands the whole list to createBusinessMetadataOrForward. A missing entity
  // aborts the batch before anything is written.
  @POST
  @Path(BUSINESSMETADATA_PATH)
  @Operation(summary = "Bulk API to create multiple business metadata.",
      description = "Bulk API to create multiple business metadata.",
      responses = {
          @ApiResponse(responseCode = "200", description =
              "The business metadata. Errored business metadata will have an additional error "
                  + "property.",
              content = {@Content(array = @ArraySchema(
                  schema = @Schema(implementation = BusinessMetadataResponse.class)))}),
          @ApiResponse(responseCode = "400", description = "Bad Request"),
          @ApiResponse(responseCode = "429", description = "Rate Limit Error"),
          @ApiResponse(responseCode = "500", description = "Internal Server Error")})
  @io.confluent.kafka.schemaregistry.rest.resources.DocumentedName("createBusinessMetadata")
  public void createBusinessMetadata(
      @Suspended final AsyncResponse asyncResponse,
      @Context HttpHeaders headers,
      @Parameter(description = "The business metadata")
      List<BusinessMetadata> bms)
      throws AtlasBaseException {
    LOG.debug("Create entity business metadata: bms {}", bms);

    Map<String, String> headerProperties = requestHeaderBuilder
        .buildRequestHeaders(headers, getSchemaRegistry().config().whitelistHeaders());

    String tenant = getSchemaRegistry().tenant();
    // Add tenant prefix to type name
    for (BusinessMetadata bm : bms) {
      // Prefixing comes first, so the entity type and name read next, and the type name stripped
      // for __bmName, are in their tenant form.
      bm.ensureTenantPrefix(tenant);

      // validates that entity exists
      String typeName = bm.getEntityType();
      String qualifiedName = bm.getEntityName();
      registry.getGuid(tenant, typeName, qualifiedName);
      bm.setEntityName(qualifiedName);
      // The stripped name is taken from getTypeName after ensureTenantPrefix has run, so
      // stripTypeTenantPrefix works on the prefixed form.
      bm.setAttribute("__bmName",
          QualifiedNameGenerator.stripTypeTenantPrefix(tenant, bm.getTypeName()));
    }
    try {
      // The same mutated objects are sent, so each one carries both its prefixed names and the
      // __bmName attribute.
      List<BusinessMetadataResponse> ret = registry.createBusinessMetadataOrForward(
          getSchemaRegistry().tenant(), bms, headerProperties);
      asyncResponse.resume(ret);
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while creating business metadata", e);
    }
  }

  // Follows the same steps as createBusinessMetadata, including the __bmName attribute, but ends
  // in updateBusinessMetadataOrForward. The two loops must stay alike, since the request RBAC hook
  // parses one body shape for both.
  @PUT
  @Path(BUSINESSMETADATA_PATH)
  @Operation(summary = "Bulk API to update multiple business metadata.",
      description = "Bulk API to update multiple business metadata.",
      responses = {
          @ApiResponse(responseCode = "200", description =
              "The business metadata. Errored business metadata will have an additional error "
                  + "property.",
              content = {@Content(array = @ArraySchema(
                  schema = @Schema(implementation = BusinessMetadataResponse.class)))}),
          @ApiResponse(responseCode = "400", description = "Bad Request"),
          @ApiResponse(responseCode = "429", description = "Rate Limit Error"),
          @ApiResponse(responseCode = "500", description = "Internal Server Error")})
  @io.confluent.kafka.schemaregistry.rest.resources.DocumentedName("updateBusinessMetadata")
  public void updateBusinessMetadata(
      @Suspended final AsyncResponse asyncResponse,
      @Context HttpHeaders headers,
      @Parameter(description = "The business metadata")
      List<BusinessMetadata> bms)
      throws AtlasBaseException {
    LOG.debug("Update entity business metadata: bms {}", bms);

    Map<String, String> headerProperties = requestHeaderBuilder
        .buildRequestHeaders(headers, getSchemaRegistry().config().whitelistHeaders());

    String tenant = getSchemaRegistry().tenant();
    // Add tenant prefix to type name
    for (BusinessMetadata bm : bms) {
      bm.ensureTenantPrefix(tenant);

      // validates that entity exists
      String typeName = bm.getEntityType();
      String qualifiedName = bm.getEntityName();
      // The guid is discarded; the call only stops the batch when the entity cannot be found.
      registry.getGuid(tenant, typeName, qualifiedName);
      bm.setEntityName(qualifiedName);
      bm.setAttribute("__bmName",
          QualifiedNameGenerator.stripTypeTenantPrefix(tenant, bm.getTypeName()));
    }
    try {
      List<BusinessMetadataResponse> ret = registry.updateBusinessMetadataOrForward(
          getSchemaRegistry().tenant(), bms, headerProperties);
      asyncResponse.resume(ret);
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while updating business metadata", e);
    }
  }

  // Deletes one business metadata set from one entity. The bmName takes the type prefix and the
  // entity name takes the entity prefix, and the method answers 204 with no body on success.
  @DELETE
  @Path("/type/{typeName}/name/{qualifiedName}/businessmetadata/{bmName}")
  @Operation(summary = "Delete a business metadata on an entity.",
      description = "Delete a business metadata on an entity.",
      responses = {
          @ApiResponse(responseCode = "204", description = "No Content"),
          @ApiResponse(responseCode = "400", description = "Bad Request"),
          @ApiResponse(responseCode = "429", description = "Rate Limit Error"),
          @ApiResponse(responseCode = "500", description = "Internal Server Error")})
  @io.confluent.kafka.schemaregistry.rest.resources.DocumentedName("deleteBusinessMetadata")
  public void deleteBusinessMetadata(
      @Suspended final AsyncResponse asyncResponse,
      @Context HttpHeaders headers,
      @Parameter(description = "The type of the entity")
      @PathParam("typeName") String typeName,
      @Parameter(description = "The qualified name of the entity")
      @PathParam("qualifiedName") String qualifiedName,
      @Parameter(description = "The name of the business metadata")
      @PathParam("bmName") String bmName)
      throws AtlasBaseException {
    LOG.debug("Delete entity business metadata: typeName {}, qualifiedName {}, bmName {}",
        typeName, qualifiedName, bmName);

    Map<String, String> headerProperties = requestHeaderBuilder
        .buildRequestHeaders(headers, getSchemaRegistry().config().whitelistHeaders());

    String tenant = getSchemaRegistry().tenant();
    String qualifiedBMName = QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, bmName);
    String entityQualifiedName =
        QualifiedNameGenerator.ensureEntityTenantPrefix(tenant, typeName, qualifiedName);
    try {
      registry.deleteBusinessMetadataOrForward(getSchemaRegistry().tenant(),
          typeName, entityQualifiedName, qualifiedBMName, headerProperties);
      // The method returns void, so the 204 status has to be resumed explicitly.
      asyncResponse.resume(Response.status(204).build());
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while deleting business metadata", e);
    }
  }

  // Passes the schema metadata list, one entry per subject, to updateSchemaMetadataOrForward
  // without tenant prefixing or existence checks of its own. The full payload is logged at info
  // level. Its RBAC check comes from the subjects named in the body.
  @POST
  @Path(SCHEMA_TAG_PATH)
  @Operation(summary = "Bulk API to update schema metadata.",
      description = "Bulk API to create schema subject versions, each new version has the "
          + "provided field or record level schema tags embedded (or remove) in the schema "
          + "string, as well as the given metadata and ruleset.",
      responses = {
          @ApiResponse(responseCode = "200", description =
              "The subjects. Errored subject will have an additional error property.",
              content = {@Content(array = @ArraySchema(
                  schema = @Schema(implementation = SchemaTagsResponse.class)))}),
          @ApiResponse(responseCode = "400", description = "Bad Request"),
          @ApiResponse(responseCode = "429", description = "Rate Limit Error"),
          @ApiResponse(responseCode = "500", description = "Internal Server Error")})
  @io.confluent.kafka.schemaregistry.rest.resources.DocumentedName("updateSchemaTags")
  public void updateSchemaTags(
      @Suspended final AsyncResponse asyncResponse,
      @Context HttpHeaders headers,
      @Parameter(description = "The schema metadata per subject")
      List<SchemaMetadata> schemaMetadataList)
      throws AtlasBaseException {
    LOG.info("Update schema metadata: {}", schemaMetadataList);

    Map<String, String> headerProperties = requestHeaderBuilder
        .buildRequestHeaders(headers, getSchemaRegistry().config().whitelistHeaders());

    try {
      // Per-subject failures come back inside the response list as error properties. Only a
      // SchemaRegistryException fails the whole call.
      List<SchemaTagsResponse> ret = registry.updateSchemaMetadataOrForward(
          getSchemaRegistry().tenant(), schemaMetadataList, headerProperties);
      asyncResponse.resume(ret);
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while updating schema metadata", e);
    }
  }

  // Resolves an Atlas entity type by name or throws TYPE_NAME_INVALID, so callers never receive a
  // null type.
  private AtlasEntityType ensureEntityType(String typeName) throws AtlasBaseException {
    AtlasEntityType ret = typeRegistry.getEntityTypeByName(typeName);
    if (ret == null) {
      throw new AtlasBaseException(
          AtlasErrorCode.TYPE_NAME_INVALID, TypeCategory.ENTITY.name(), typeName);
    }
    return ret;
  }

  // Throws the caller-chosen error code and parameters when the entity fails the tenant or
  // deprecation test. This way each endpoint decides which error the client sees.
  private void validateEntity(
      String tenant,
      AtlasEntity.AtlasEntityWithExtInfo entity,
      AtlasErrorCode errorCode,
      String... errorParams) throws AtlasBaseException {
    String tenantValue = (String) entity.getEntity().getAttribute("tenant");
    // tenant must be non-null. An entity without a tenant attribute never matches and fails
    // validation, and so does a deprecated entity.
    if (!tenant.equals(tenantValue) || registry.isEntityDeprecated(entity)) {
      throw new AtlasBaseException(errorCode, errorParams);
    }
  }

  // Request-side RBAC hook. GET returns null here because reads are checked on the response
  // instead. Other methods classify the URI into a tag, business metadata or entity resource type,
  // then gather write permissions from the body for POST and PUT, or from the path for DELETE.
  @Override
  public RbacPermissionEntity getRequestRbacPermissionEntity(ContainerRequestContext requestContext) {
    String httpMethod = requestContext.getMethod();
    if (httpMethod.equalsIgnoreCase("GET")) {
      return null;
    }

    // The tenant doubles as the cluster name in the permission entity.
    String cluster = getSchemaRegistry().tenant();

    String resourceType = "";
    UriInfo uri = requestContext.getUriInfo();
    // Order matters: the bulk /tags and /schematags paths are tested first, then per-entity paths
    // containing /tags or /businessmetadata, then the bare entity path. For example,
    // catalog/v1/entity/type/t/name/n/tags/x fails the first two tests, matches the third, and
    // becomes a tag resource.
    if (StringUtils.containsIgnoreCase(uri.getPath(), CORE_PATH + TAG_PATH) ||
        StringUtils.containsIgnoreCase(uri.getPath(), CORE_PATH + SCHEMA_TAG_PATH)) {
      resourceType = RbacConstants.RbacResourceTypes.CatalogTag.getLabel();
    } else if (StringUtils.containsIgnoreCase(uri.getPath(), CORE_PATH + BUSINESSMETADATA_PATH)) {
      resourceType = RbacConstants.RbacResourceTypes.CatalogBusinessMetadata.getLabel();
    } else if (StringUtils.containsIgnoreCase(uri.getPath(), CORE_PATH) &&
        StringUtils.containsIgnoreCase(uri.getPath(), TAG_PATH)) {
      resourceType = RbacConstants.RbacResourceTypes.CatalogTag.getLabel();
    } else if (StringUtils.containsIgnoreCase(uri.getPath(), CORE_PATH) &&
        StringUtils.containsIgnoreCase(uri.getPath(), BUSINESSMETADATA_PATH)) {
      resourceType = RbacConstants.RbacResourceTypes.CatalogBusinessMetadata.getLabel();
    } else if (StringUtils.containsIgnoreCase(uri.getPath(), CORE_PATH)) {
      resourceType = RbacConstants.RbacResourceTypes.CatalogEntity.getLabel();
    } else {
      // A URI outside the catalog entity path gets no permission entity at all.
      LOG.info("Invalid resourceType sent. uri {}", requestContext.getUriInfo().getPath());
      return null;
    }

    List<RbacPermissionAction> permissionList = null;
    // POST and PUT are read from the body, DELETE from the path. Any other method leaves the list
    // null inside the returned entity.
    if (httpMethod.equalsIgnoreCase("POST") || httpMethod.equalsIgnoreCase("PUT")) {
      permissionList = getResourcesForWriteRequest(requestContext, resourceType, cluster);
    } else if (httpMethod.equalsIgnoreCase("DELETE")) {
      permissionList = getResourcesForDeleteRequest(requestContext, cluster);
    }

    return new RbacPermissionEntity(permissionList, cluster);
  }

  // Response-side RBAC hook, for GET only. It switches on the resource method name and builds read
  // permissions from the returned body.
  @Override
  public RbacPermissionEntity getResponseRbacPermissionEntity(ContainerRequestContext requestContext,
      ContainerResponseContext responseContext, String resourceMethod) {

    String httpMethod = requestContext.getMethod();
    if (!httpMethod.equalsIgnoreCase("GET")) {
      return null;
    }

    String cluster = getSchemaRegistry().tenant();
    List<RbacPermissionAction> permissionList = null;
    // The case strings must equal the handler method names. A handler missing from this switch, or
    // renamed, falls into the default case and gets no permission entity.
    switch (resourceMethod) {
      case "getTags":
        permissionList = getRbacPermissionsTags(responseContext, cluster);
        break;
      case "getByUniqueAttributes":
        permissionList = getRbacPermissionsUniqueAttributes(responseContext, cluster);
        break;
      case "getBusinessMetadata":
        permissionList = getRbacPermissionsBusinessMetaData(responseContext, cluster);
        break;
      default:
        return null;
    }

    // A helper returning null, for an error body or an unmappable entity, yields no permission
    // entity rather than one with an empty list.
    return permissionList != null ? new RbacPermissionEntity(permissionList, cluster) : null;
  }

  // Maps one catalog entity to the actions it needs, chosen by its RBAC resource type. Subject
  // entities expand to one action per schema subject, topics use the topic name stripped from the
  // qualified name, connectors use the entity's name attribute, and pipelines its id attribute. An
  // unmapped or unknown type, or an exception from a lookup, is logged and gives null, which
  // callers treat as a failed permission build.
  private List<RbacPermissionAction> getRbacPermissionActionForEntity(String typeName,
      String qualifiedName, String tenant, RbacConstants.RbacOperations operation,
      String resourceMessage) {
    try {
      RbacConstants.RbacResourceTypes rbacType = RbacUtils.toRbacResourceType(typeName);
      if (rbacType == null) {
        LOG.error("Null entity type: {}", typeName);
        return null;
      }

      switch (rbacType) {
        case CatalogSubject:
          return getSREntityRbacPermissionActions(typeName, qualifiedName, tenant, operation);
        case CatalogTopic: {
          // For a topic, the tenant prefix is stripped first. A remaining name starting with lkc-
          // is split by parseQualifiedName, and the second part becomes the resource when there is
          // more than one part; otherwise the stripped name is used whole.
          String resourceName = QualifiedNameGenerator.stripEntityTenantPrefix(
              tenant, typeName, qualifiedName);
          // Strip the lkc- prefix off the resourceName
          if (resourceName.startsWith("lkc-")) {
            String[] names = QualifiedNameGenerator.parseQualifiedName(resourceName);
            if (names.length > 1) {
              resourceName = names[1];
            }
          }
          return Collections.singletonList(new RbacPermissionAction(resourceName,
              RbacConstants.RbacResourceTypes.CatalogTopic, operation));
        }
        case CatalogConnector: {
          // Connector and pipeline permissions are keyed by an attribute that is not in the
          // qualified name, so the entity has to be loaded to read it.
          AtlasEntity.AtlasEntityWithExtInfo connectorEntity = getEntityByTypeAndQualifiedName(tenant,
              typeName, qualifiedName);
          String connectorName = (String) connectorEntity.getEntity().getAttribute("name");
          return Collections.singletonList(new RbacPermissionAction(connectorName,
              RbacConstants.RbacResourceTypes.CatalogConnector, operation));
        }
        case CatalogPipeline: {
          AtlasEntity.AtlasEntityWithExtInfo pipelineEntity = getEntityByTypeAndQualifiedName(tenant,
              typeName, qualifiedName);
          String pipelineId = (String) pipelineEntity.getEntity().getAttribute("id");
          return Collections.singletonList(new RbacPermissionAction(pipelineId,
              RbacConstants.RbacResourceTypes.CatalogPipeline, operation));
        }
        // Resource types without a case fall out of the switch to the null return at the end.
        default:
          LOG.error("Unknown entity type: {} for {}", typeName, qualifiedName);
      }
    } catch (AtlasBaseException e) {
      LOG.error("AtlasBaseException for " + resourceMessage + " for {} exception:{}", qualifiedName, e.getMessage());
    } catch (SchemaRegistryException e) {
      LOG.error("SchemaRegistryException for " + resourceMessage + " for {} exception:{}", qualifiedName, e.getMessage());
    }
    return null;
  }

  // Resolves the type first, so an unknown type raises TYPE_NAME_INVALID before the store is
  // queried. The lookup then uses the tenant-prefixed qualifiedName as the single unique
  // attribute.
  private AtlasEntity.AtlasEntityWithExtInfo getEntityByTypeAndQualifiedName(
      String tenant, String typeName, String qualifiedName) throws AtlasBaseException {
    AtlasEntityType entityType = ensureEntityType(typeName);
    String entityQualifiedName =
        QualifiedNameGenerator.ensureEntityTenantPrefix(tenant, typeName, qualifiedName);
    Map<String, Object> attributes = Collections.singletonMap("qualifiedName", entityQualifiedName);
    return entityStore.getByUniqueAttributes(entityType, attributes, false, true);
  }

  // This is for GET type/{typeName}/name/{qualifiedName}
  private List<RbacPermissionAction> getRbacPermissionsUniqueAttributes(ContainerResponseContext responseContext,
      String tenant) {

    // Only process the response when it's correct status
    if (!(responseContext.getEntity() instanceof AtlasEntity.AtlasEntityWithExtInfo)) {
      // A body of any other type, such as an error entity, produces no permissions.
      return null;
    }

    AtlasEntity.AtlasEntityWithExtInfo response = null;
    // Build permissions on entity
    if (responseContext.getEntity() != null) {
      response = (AtlasEntity.AtlasEntityWithExtInfo) responseContext.getEntity();
      // The returned qualifiedName is the stored, tenant-prefixed value; the per-type mapping
      // either strips or re-ensures the prefix as its resource type needs.
      String qualifiedName = (String) response.getEntity().getAttribute("qualifiedName");
      String typeName = response.getEntity().getTypeName();

      return getRbacPermissionActionForEntity(typeName, qualifiedName, tenant,
          RbacConstants.RbacOperations.ReadCatalog,
          " GET while getting unique attribute RbacPermissionAction");
    }

    return null;
  }

  // This is for GET type/{typeName}/name/{qualifiedName}/tags
  private List<RbacPermissionAction> getRbacPermissionsTags(ContainerResponseContext responseContext,
      String tenant) {
    // Collects read actions for every returned tag. If any one tag cannot be mapped, all collected
    // actions are discarded by returning null.
    List<RbacPermissionAction> actions = new LinkedList<>();

    // Only process the response when it's correct status
    if (!(responseContext.getEntity() instanceof List)) {
      return null;
    }

    // The cast is unchecked, so every element of the returned list is taken to be a TagResponse.
    List<TagResponse> tagResponses = (List<TagResponse>) responseContext.getEntity();
    for (TagResponse response : tagResponses) {
      // Entries whose type name is null add nothing. For the rest, the entity type and entity name
      // carried on the response decide the permission.
      if (response.getTypeName() != null) {
        List<RbacPermissionAction> permissionActions = getRbacPermissionActionForEntity(response.getEntityType(),
          response.getEntityName(), tenant, RbacConstants.RbacOperations.ReadCatalog,
          "GET while getting tag entity RbacPermissionAction");
        if (permissionActions != null) {
          actions.addAll(permissionActions);
        } else {
          return null;
        }
      }
    }
    return actions;
  }

  // This is for GET type/{typeName}/name/{qualifiedName}/businessmetadata
  private List<RbacPermissionAction> getRbacPermissionsBusinessMetaData(ContainerResponseContext responseContext,
      String tenant) {
    // Collects read actions for every returned business metadata entry, with the same
    // all-or-nothing rule as the tag case.
    List<RbacPermissionAction> actions = new LinkedList<>();

    // Only process the response when it's correct status
    if (!(responseContext.getEntity() instanceof List)) {
      return null;
    }

    List<BusinessMetadataResponse> bmResponses = (List<BusinessMetadataResponse>) responseContext.getEntity();
    for (BusinessMetadataResponse response : bmResponses) {
      // Entries with a null type name are skipped; any other entry whose entity cannot be mapped
      // voids the whole result.
      if (response.getTypeName() != null) {
        List<RbacPermissionAction> permissionActions = getRbacPermissionActionForEntity(response.getEntityType(),
          response.getEntityName(), tenant, RbacConstants.RbacOperations.ReadCatalog,
          "GET while getting bm entity RbacPermissionAction");
        if (permissionActions != null) {
          actions.addAll(permissionActions);
        } else {
          return null;
        }
      }
    }
    return actions;
  }

  // This is for DELETE type/{typeName}/name/{qualifiedName}/businessmetadata/{bmName}
  // and DELETE type/{typeName}/name/{qualifiedName}/tags/{tagName}
  private List<RbacPermissionAction> getResourcesForDeleteRequest(ContainerRequestContext requestContext, String tenant) {
    // The typeName and qualifiedName path parameters serve both delete routes, so only the target
    // entity is checked and the tag or business metadata name plays no part.
    List<RbacPermissionAction> requests = new LinkedList<>();

    String entityName = Servlets.getPathParameter(requestContext.getUriInfo(), "qualifiedName");
    String entityTypeName = Servlets.getPathParameter(requestContext.getUriInfo(), "typeName");

    // This will check the permissions for the caller on the object being edited
    List<RbacPermissionAction> permissionActions = getRbacPermissionActionForEntity(entityTypeName,
        entityName, tenant, RbacConstants.RbacOperations.WriteCatalog,
        "DELETE while getting entity RbacPermissionAction");
    // A failed mapping returns null instead of an empty list, so the caller cannot mistake it for
    // a request needing no permissions.
    if (permissionActions != null) {
      requests.addAll(permissionActions);
    } else {
      return null;
    }
    return requests;
  }

  // This is for POST/PUT /businessmetadata, /tags, /schematags and catalog/v1/entity itself
  private List<RbacPermissionAction> getResourcesForWriteRequest(
      ContainerRequestContext requestContext, String resourceType, String tenant) {
    // Reading the body consumes the request stream. Every exit that lets the request go on must
    // install a fresh stream holding the same JSON, or the resource method would receive an empty
    // body.
    List<RbacPermissionAction> requests = new LinkedList<>();

    //Getting incoming json as string from request
    try {
      // The body is buffered whole as a UTF-8 string so it can be parsed here and replayed
      // afterwards.
      String json = IOUtils.toString(requestContext.getEntityStream(), Charsets.UTF_8);
      InputStream in = null;
      if (resourceType.equals(RbacConstants.RbacResourceTypes.CatalogTag.getLabel())) {
        // contains(TAG_PATH) separates bulk tag requests from schematag ones, because /schematags
        // does not contain /tags.
        if (requestContext.getUriInfo().getPath().contains(TAG_PATH)) {
          List<Tag> tags = MAPPER.readValue(json, new TypeReference<List<Tag>>() {});
          // for this check, entity name is the resourceName
          for (Tag tag : tags) {
            // Tags without an entity type add no action, but the rest of the list is still
            // checked.
            if (tag.getEntityType() != null) {
              List<RbacPermissionAction> permissionActions =
                  getRbacPermissionActionForEntity(tag.getEntityType(), tag.getEntityName(), tenant,
                      RbacConstants.RbacOperations.WriteCatalog,
                      "write catalog tag entity RbacPermissionAction");
              if (permissionActions != null) {
                requests.addAll(permissionActions);
              } else {
                return null;
              }
            }
          }
          in = IOUtils.toInputStream(json, StandardCharsets.UTF_8);
          // The replayed stream must be set before this early return, since the tag branch does
          // not reach the shared exit below.
          requestContext.setEntityStream(in);
          return requests;
        } else {

          //Deserializing list of SchemaMetadata from incoming json
          List<SchemaMetadata> schemaMetadataList = MAPPER.readValue(json,
              new TypeReference<List<SchemaMetadata>>() {
              });
          // Subjects are gathered into a set, so several entries for one subject give a single
          // action.
          Set<String> subjects = schemaMetadataList.stream()
              .map(SchemaMetadata::getSubject)
              .collect(Collectors.toSet());
          List<RbacPermissionAction> permissionActions = getRbacPermissionActionForSubjects(subjects, tenant,
              RbacConstants.RbacOperations.WriteCatalog);
          // An empty result, which also happens when the body lists no schema metadata, counts as
          // a failure and returns null.
          if (permissionActions.isEmpty()) {
            // Getting resources for schematag failed
            return null;
          } else {
            // Getting resources for schematag succeeded
            requests.addAll(permissionActions);
          }
        }
      } else if (resourceType.equals(RbacConstants.RbacResourceTypes.CatalogBusinessMetadata.getLabel())) {
        // Business metadata bodies are checked entity by entity, with the same skip-on-null-type
        // and fail-on-null-mapping rules as tags.
        List<BusinessMetadata> bms = MAPPER.readValue(json, new TypeReference<List<BusinessMetadata>>() {});
        // for this check, entity name is the resourceName
        for (BusinessMetadata bm : bms) {
          if (bm.getEntityType() != null) {
            List<RbacPermissionAction> permissionActions = getRbacPermissionActionForEntity(bm.getEntityType(),
                bm.getEntityName(), tenant, RbacConstants.RbacOperations.WriteCatalog,
                "write catalog business metadata entity RbacPermissionAction");
            if (permissionActions != null) {
              requests.addAll(permissionActions);
            } else {
              return null;
            }
          }
        }
        in = IOUtils.toInputStream(json, StandardCharsets.UTF_8);
        // The body is replayed before this early return, because the business metadata branch does
        // not reach the shared exit.
        requestContext.setEntityStream(in);
        return requests;
      } else if (resourceType.equals(RbacConstants.RbacResourceTypes.CatalogEntity.getLabel())) {
        AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo =
            MAPPER.readValue(json, new TypeReference<AtlasEntity.AtlasEntityWithExtInfo>() {});
        // The qualifiedName is taken as sent in the body; the per-type mapping applies the tenant
        // prefix where its resource type needs it.
        String qualifiedName = (String) entityWithExtInfo.getEntity().getAttribute("qualifiedName");

        // This will check the permissions the caller is trying to set
        if (entityWithExtInfo.getEntity().getTypeName() != null) {
          // for this check, entity name is the resourceName
          List<RbacPermissionAction> permissionActions =
              getRbacPermissionActionForEntity(entityWithExtInfo.getEntity().getTypeName(), qualifiedName, tenant,
                  RbacConstants.RbacOperations.WriteCatalog, "write catalog entity RbacPermissionAction");
          if (permissionActions != null) {
            requests.addAll(permissionActions);
          } else {
            return null;
          }
        }
        // Referred entities are also written by a partial update, so each one with a type name
        // adds its own write actions, and any unmappable one voids the result.
        if (entityWithExtInfo.getReferredEntities() != null) {
          for (AtlasEntity referred : entityWithExtInfo.getReferredEntities().values()) {
            if (referred.getTypeName() != null) {
              List<RbacPermissionAction> referredActions =
                  getRbacPermissionActionForEntity(referred.getTypeName(),
                      (String) referred.getAttribute("qualifiedName"), tenant,
                      RbacConstants.RbacOperations.WriteCatalog,
                      "write catalog referred entity RbacPermissionAction");
              if (referredActions != null) {
                requests.addAll(referredActions);
              } else {
                return null;
              }
            }
          }
        }
      } else {
        // Unknown resource type
        LOG.info("getResourcesForWriteRequest has empty resource request. URI:{}",
            requestContext.getUriInfo().getPath());
        in = IOUtils.toInputStream(json, StandardCharsets.UTF_8);
        // Even for an unknown resource type, the body is replayed before returning null, so the
        // request can still be read further on.
        requestContext.setEntityStream(in);
        return null;
      }
      in = IOUtils.toInputStream(json, StandardCharsets.UTF_8);
      requestContext.setEntityStream(in);
      return requests;
    } catch (Exception e) {
      // Reading the request body or getting its resources failed
      LOG.error("EntityResource: Exception when getting resource name from request body, uri=  {} , error = {}",
          requestContext.getUriInfo().getAbsolutePath(), e.getMessage());
      // Any failure, including a JSON parse error, is logged with the absolute URI and turns into
      // null.
      return null;
    }
  }

  // Loads the schema entity by its tenant-prefixed qualifiedName and reads its context and id
  // attributes. It then asks the schema registry for every subject that uses that id within that
  // context, and each subject becomes one subject permission. The injected registry must be a
  // KafkaSchemaRegistry, and the id attribute must hold an Integer.
  private List<RbacPermissionAction> getSREntityRbacPermissionActions(String entityTypeName,
      String entityName, String tenant, RbacConstants.RbacOperations operation)
      throws AtlasBaseException, SchemaRegistryException {
    List<RbacPermissionAction> actions = new LinkedList<>();
    AtlasEntityType entityType = ensureEntityType(entityTypeName);
    String entityQualifiedName =
        QualifiedNameGenerator.ensureEntityTenantPrefix(tenant, entityTypeName, entityName);
    Map<String, Object> attributes = Collections.singletonMap("qualifiedName", entityQualifiedName);
    AtlasEntity.AtlasEntityWithExtInfo entity =
        entityStore.getByUniqueAttributes(entityType, attributes, false, true);
    String context = (String) entity.getEntity().getAttribute("context");

    Set<String> subjects = ((KafkaSchemaRegistry) getSchemaRegistry())
        .listSubjectsForId((Integer) entity.getEntity().getAttribute("id"), context);
    // A null subject set gives an empty list, not null, so callers that test only for null go on
    // with no subject actions added.
    if (subjects == null) {
      LOG.error("EntityResource:getEntityRbacPermissionActions - subjects is null for entity {}",
          entityQualifiedName);
      // for SR entity, subjects should not be null
      return actions;
    }

    return getRbacPermissionActionForSubjects(subjects, tenant, operation);
  }

  // Turns each subject into the form TenantUtils.subjectFor returns for the tenant and wraps it as
  // a subject permission with the given operation. An empty set gives an empty list.
  private List<RbacPermissionAction> getRbacPermissionActionForSubjects(Set<String> subjects,
      String tenant, RbacConstants.RbacOperations operation) {
    List<RbacPermissionAction> actions = new LinkedList<>();
    for (String tenantSubject : subjects) {
      String subject = TenantUtils.subjectFor(tenant, tenantSubject);
      actions.add(new RbacPermissionAction(subject,
          RbacConstants.RbacResourceTypes.CatalogSubject, operation));
    }
    return actions;
  }
}
