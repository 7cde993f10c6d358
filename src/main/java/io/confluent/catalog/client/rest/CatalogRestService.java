/*
 * Client for a catalog REST API built on the inherited RestService. Each public method builds a
 * relative path under /catalog with JAX-RS UriBuilder and may serialize a request body to JSON
 * bytes. It then hands the path, HTTP verb, body, request properties and a Jackson TypeReference
 * to the inherited httpRequest and returns what that call reads back. Most operations come as a
 * chain of overloads: the short forms fill in DEFAULT_REQUEST_PROPERTIES, wrap a single type in a
 * list, or pass null and zero for unused filters, and all end in one full method that does the
 * work. The class adds only static constants of its own, so its calls need no particular order.
 */
package io.confluent.catalog.client.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.catalog.model.instance.BusinessMetadata;
import io.confluent.catalog.model.instance.SchemaMetadata;
import io.confluent.catalog.model.instance.Tag;
import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.web.rest.entities.BusinessMetadataDefResponse;
import io.confluent.catalog.web.rest.entities.BusinessMetadataResponse;
import io.confluent.catalog.web.rest.entities.SchemaTagsResponse;
import io.confluent.catalog.web.rest.entities.SearchResult;
import io.confluent.catalog.web.rest.entities.TagDefResponse;
import io.confluent.catalog.web.rest.entities.TagResponse;
import io.confluent.catalog.web.rest.entities.TimeRangeType;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.client.rest.utils.UrlList;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.atlas.SortOrder;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.kafka.common.Configurable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogRestService extends RestService implements Configurable {

  private static final Logger LOG = LoggerFactory.getLogger(CatalogRestService.class);
  /**
   * A plain ObjectMapper that is used only to serialize graphQL variables; request bodies go
   * through JacksonMapper.INSTANCE instead, so the two can differ in configuration.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  /**
   * Each TypeReference tells httpRequest which Java type to read the response body into. The
   * anonymous subclass keeps generic arguments such as List<TagDefResponse> available at runtime,
   * which a Class literal cannot do.
   */
  private static final TypeReference<Boolean> BOOLEAN_TYPE =
      new TypeReference<Boolean>() {
      };
  private static final TypeReference<SearchResult> SEARCH_RESULT_TYPE =
      new TypeReference<SearchResult>() {
      };
  private static final TypeReference<AtlasEntity.AtlasEntityWithExtInfo> ENTITY_TYPE =
      new TypeReference<AtlasEntity.AtlasEntityWithExtInfo>() {
      };
  private static final TypeReference<EntityMutationResponse> ENTITY_MUTATION_RESPONSE_TYPE =
      new TypeReference<EntityMutationResponse>() {
      };
  private static final TypeReference<List<TagDefResponse>> TAG_DEFS_TYPE =
      new TypeReference<List<TagDefResponse>>() {
      };
  private static final TypeReference<TagDef> TAG_DEF_TYPE =
      new TypeReference<TagDef>() {
      };
  private static final TypeReference<List<BusinessMetadataDefResponse>> BM_DEFS_TYPE =
      new TypeReference<List<BusinessMetadataDefResponse>>() {
      };
  private static final TypeReference<AtlasBusinessMetadataDef> BM_DEF_TYPE =
      new TypeReference<AtlasBusinessMetadataDef>() {
      };
  private static final TypeReference<List<BusinessMetadataResponse>> BMS_TYPE =
      new TypeReference<List<BusinessMetadataResponse>>() {
      };
  private static final TypeReference<List<SchemaTagsResponse>> SCHEMA_TAGS_TYPE =
      new TypeReference<List<SchemaTagsResponse>>() {
      };
  /**
   * Used by the tag-definition and business-metadata-definition deletes, which return the response
   * body as a String.
   */
  private static final TypeReference<String> STRING_TYPE =
      new TypeReference<String>() {
      };
  private static final TypeReference<List<TagResponse>> TAGS_TYPE =
      new TypeReference<List<TagResponse>>() {
      };
  /**
   * Used by the entity, tag and business-metadata deletes, whose callers get no value back and
   * learn of failure only through the declared exceptions.
   */
  private static final TypeReference<Void> VOID_TYPE =
      new TypeReference<Void>() {
      };
  private static final TypeReference<JsonNode> JSON_NODE_TYPE =
      new TypeReference<JsonNode>() {
      };

  /**
   * All three constructors pass the base URL configuration straight to RestService; this class
   * keeps no instance fields.
   */
  public CatalogRestService(UrlList baseUrls) {
    super(baseUrls);
  }

  public CatalogRestService(List<String> baseUrls) {
    super(baseUrls);
  }

  public CatalogRestService(String baseUrlConfig) {
    super(baseUrlConfig);
  }

  /**
   * Uses the inherited DEFAULT_REQUEST_PROPERTIES; the overload below takes caller-supplied
   * request properties.
   */
  public boolean ready() throws IOException, RestClientException {
    return ready(DEFAULT_REQUEST_PROPERTIES);
  }

  /**
   * The GET response is read as Boolean and auto-unboxed to boolean, so a null result from
   * httpRequest would surface here as a NullPointerException.
   */
  public boolean ready(Map<String, String> requestProperties)
      throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/ready");
    String path = builder.build().toString();
    return httpRequest(path, "GET", null, requestProperties, BOOLEAN_TYPE);
  }

  /**
   * Same pattern as ready, against the synced endpoint with default request properties.
   */
  public boolean synced() throws IOException, RestClientException {
    return synced(DEFAULT_REQUEST_PROPERTIES);
  }

  /**
   * Like ready, the Boolean read from the response is unboxed on return.
   */
  public boolean synced(Map<String, String> requestProperties)
      throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/synced");
    String path = builder.build().toString();
    return httpRequest(path, "GET", null, requestProperties, BOOLEAN_TYPE);
  }

  /**
   * Collections.singletonList wraps the single type, so a null type yields a list holding one null
   * rather than a null list.
   */
  public SearchResult searchBasic(String query, String type, boolean includeDeleted,
      int limit, int offset)
      throws IOException, RestClientException {
    return searchBasic(query, Collections.singletonList(type), includeDeleted, limit, offset);
  }

  public SearchResult searchBasic(String query, List<String> types, boolean includeDeleted,
      int limit, int offset)
      throws IOException, RestClientException {
    return searchBasic(DEFAULT_REQUEST_PROPERTIES, query, types, includeDeleted, limit, offset);
  }

  public SearchResult searchBasic(Map<String, String> requestProperties, String query,
      String type, boolean includeDeleted, int limit, int offset)
      throws IOException, RestClientException {
    return searchBasic(requestProperties, query, Collections.singletonList(type), includeDeleted,
        limit, offset);
  }

  /**
   * Passes null for attrs and tags, which the full method treats as "omit the attr and tag
   * parameters".
   */
  public SearchResult searchBasic(Map<String, String> requestProperties, String query,
      List<String> types, boolean includeDeleted, int limit, int offset)
      throws IOException, RestClientException {
    return searchBasic(requestProperties, query, types, null, null, includeDeleted, limit, offset);
  }

  /**
   * Passes a null time-range type and attribute with 0 bounds; because timeRangeAttr is null, none
   * of the time-range parameters reach the query string and the zeros are never sent.
   */
  public SearchResult searchBasic(Map<String, String> requestProperties, String query,
      List<String> types, List<String> attrs, List<String> tags,
      boolean includeDeleted, int limit, int offset)
      throws IOException, RestClientException {
    return searchBasic(requestProperties, query, types, attrs, tags, null, null, 0, 0,
        includeDeleted, limit, offset);
  }

  /**
   * Leaves sortBy and sortOrder null, so the request carries no sort parameters.
   */
  public SearchResult searchBasic(Map<String, String> requestProperties, String query,
      List<String> types, List<String> attrs, List<String> tags,
      TimeRangeType timeRangeType, String timeRangeAttr,
      long timeRangeStart, long timeRangeEnd, boolean includeDeleted, int limit, int offset)
      throws IOException, RestClientException {
    return searchBasic(requestProperties, query, types, attrs, tags,
        timeRangeType, timeRangeAttr, timeRangeStart, timeRangeEnd,
        null, null, includeDeleted, limit, offset);
  }

  /**
   * Full basic search; the shorter overloads above all end here. types must be non-null because
   * toArray is called on it unconditionally. Each list element becomes a repeated parameter, so
   * types [a, b] produce type=a&type=b. query, deleted, limit and offset are always sent, and the
   * remaining filters are appended only when non-null.
   */
  public SearchResult searchBasic(Map<String, String> requestProperties, String query,
      List<String> types,
      List<String> attrs, List<String> tags,
      TimeRangeType timeRangeType, String timeRangeAttr, long timeRangeStart, long timeRangeEnd,
      String sortBy, SortOrder sortOrder,
      boolean includeDeleted, int limit, int offset)
      throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/search/basic")
        .queryParam("query", query)
        .queryParam("type", types.toArray())
        .queryParam("deleted", includeDeleted)
        .queryParam("limit", limit)
        .queryParam("offset", offset);
    if (attrs != null) {
      builder = builder.queryParam("attr", attrs.toArray());
    }
    if (tags != null) {
      builder = builder.queryParam("tag", tags.toArray());
    }
    // Time-range parameters depend on timeRangeAttr: when it is null, the type and bounds are
    // dropped even if the caller supplied them.
    if (timeRangeAttr != null) {
      builder = builder.queryParam("timeRangeAttr", timeRangeAttr);
      if (timeRangeType != null) {
        builder = builder.queryParam("timeRangeType", timeRangeType.name());
      }
      // Bounds are sent when the type is absent or CUSTOM; for any other type only the attribute
      // and type name go out. For example, CUSTOM with attribute createTime and bounds 1000 and
      // 2000 appends
      // timeRangeAttr=createTime&timeRangeType=CUSTOM&timeRangeStart=1000&timeRangeEnd=2000.
      if (timeRangeType == null || timeRangeType == TimeRangeType.CUSTOM) {
        builder = builder.queryParam("timeRangeStart", timeRangeStart).queryParam("timeRangeEnd", timeRangeEnd);
      }
    }
    if (sortBy != null) {
      builder = builder.queryParam("sortBy", sortBy);
    }
    // SortOrder is passed as an object, so UriBuilder writes its toString(), whereas TimeRangeType
    // above is sent through name().
    if (sortOrder != null) {
      builder = builder.queryParam("sortOrder", sortOrder);
    }
    // build() takes no arguments because this path has no templates; the result is a relative path
    // plus query string for httpRequest.
    String path = builder.build().toString();
    return httpRequest(path, "GET", null, requestProperties, SEARCH_RESULT_TYPE);
  }

  /**
   * Single-type convenience that wraps the type with Collections.singletonList, as in searchBasic.
   */
  public SearchResult searchAttribute(String type, String attrName,
      String attrValuePrefix, boolean includeDeleted, int limit, int offset)
      throws IOException, RestClientException {
    return searchAttribute(Collections.singletonList(type),
        attrName, attrValuePrefix, includeDeleted, limit, offset);
  }

  public SearchResult searchAttribute(List<String> types, String attrName,
      String attrValuePrefix, boolean includeDeleted, int limit, int offset)
      throws IOException, RestClientException {
    return searchAttribute(DEFAULT_REQUEST_PROPERTIES,
        types, attrName, attrValuePrefix, includeDeleted, limit, offset);
  }

  public SearchResult searchAttribute(Map<String, String> requestProperties, String type,
      String attrName,
      String attrValuePrefix, boolean includeDeleted, int limit, int offset)
      throws IOException, RestClientException {
    return searchAttribute(requestProperties, Collections.singletonList(type),
        attrName, attrValuePrefix, includeDeleted, limit, offset);
  }

  /**
   * Fills null for attrs and tags so that neither parameter is added.
   */
  public SearchResult searchAttribute(Map<String, String> requestProperties, List<String> types,
      String attrName,
      String attrValuePrefix, boolean includeDeleted, int limit, int offset)
      throws IOException, RestClientException {
    return searchAttribute(requestProperties, types, null, attrName, attrValuePrefix, null,
        includeDeleted, limit, offset);
  }

  /**
   * A null time-range attribute means the 0 bounds passed here are never sent.
   */
  public SearchResult searchAttribute(Map<String, String> requestProperties, List<String> types,
      List<String> attrs, String attrName,
      String attrValuePrefix, List<String> tags, boolean includeDeleted, int limit, int offset)
      throws IOException, RestClientException {
    return searchAttribute(requestProperties, types, attrs, attrName, attrValuePrefix, tags,
        null, null, 0, 0,
        includeDeleted, limit, offset);
  }

  /**
   * Leaves sorting unset by passing null sortBy and sortOrder.
   */
  public SearchResult searchAttribute(Map<String, String> requestProperties, List<String> types,
      List<String> attrs, String attrName,
      String attrValuePrefix, List<String> tags,
      TimeRangeType timeRangeType, String timeRangeAttr, long timeRangeStart, long timeRangeEnd,
      boolean includeDeleted, int limit, int offset)
      throws IOException, RestClientException {
    return searchAttribute(requestProperties, types, attrs, attrName, attrValuePrefix, tags,
        timeRangeType, timeRangeAttr, timeRangeStart, timeRangeEnd,
        null, null, includeDeleted, limit, offset);
  }

  /**
   * Full attribute search. It follows the same query-building rules as the full searchBasic, but
   * targets /search/attribute and sends attrName and attrValuePrefix in place of a free-text
   * query. attrs is a separate list that is sent as repeated attr parameters. types must be
   * non-null for the same toArray reason.
   */
  public SearchResult searchAttribute(Map<String, String> requestProperties, List<String> types,
      List<String> attrs, String attrName,
      String attrValuePrefix, List<String> tags,
      TimeRangeType timeRangeType, String timeRangeAttr, long timeRangeStart, long timeRangeEnd,
      String sortBy, SortOrder sortOrder, boolean includeDeleted, int limit, int offset)
      throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/search/attribute")
        .queryParam("type", types.toArray())
        .queryParam("attrName", attrName)
        .queryParam("attrValuePrefix", attrValuePrefix)
        .queryParam("deleted", includeDeleted)
        .queryParam("limit", limit)
        .queryParam("offset", offset);
    if (attrs != null) {
      builder = builder.queryParam("attr", attrs.toArray());
    }
    if (tags != null) {
      builder = builder.queryParam("tag", tags.toArray());
    }
    // Uses the same time-range rule as searchBasic: nothing is added unless timeRangeAttr is set,
    // and bounds go out only for a null or CUSTOM type. The two copies must be kept in step when
    // either changes.
    if (timeRangeAttr != null) {
      builder = builder.queryParam("timeRangeAttr", timeRangeAttr);
      if (timeRangeType != null) {
        builder = builder.queryParam("timeRangeType", timeRangeType.name());
      }
      if (timeRangeType == null || timeRangeType == TimeRangeType.CUSTOM) {
        builder = builder.queryParam("timeRangeStart", timeRangeStart).queryParam("timeRangeEnd", timeRangeEnd);
      }
    }
    if (sortBy != null) {
      builder = builder.queryParam("sortBy", sortBy);
    }
    if (sortOrder != null) {
      builder = builder.queryParam("sortOrder", sortOrder);
    }
    String path = builder.build().toString();
    return httpRequest(path, "GET", null, requestProperties, SEARCH_RESULT_TYPE);
  }

  /**
   * POSTs the whole entity to /catalog/v1/entity; partiallyUpdateEntity sends the same serialized
   * body to the same path with PUT, so the verb alone selects the operation.
   */
  public EntityMutationResponse createOrUpdateEntity(AtlasEntity.AtlasEntityWithExtInfo entity)
      throws IOException, RestClientException {
    return createOrUpdateEntity(DEFAULT_REQUEST_PROPERTIES, entity);
  }

  public EntityMutationResponse createOrUpdateEntity(Map<String, String> requestProperties,
      AtlasEntity.AtlasEntityWithExtInfo entity) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity");
    String path = builder.build().toString();
    // Serialized with JacksonMapper.INSTANCE rather than OBJECT_MAPPER, so request bodies follow
    // JacksonMapper's configuration.
    byte[] payload = JacksonMapper.INSTANCE.writeValueAsBytes(entity);
    return httpRequest(path, "POST", payload, requestProperties, ENTITY_MUTATION_RESPONSE_TYPE);
  }

  public EntityMutationResponse partiallyUpdateEntity(AtlasEntity.AtlasEntityWithExtInfo entity)
      throws IOException, RestClientException {
    return partiallyUpdateEntity(DEFAULT_REQUEST_PROPERTIES, entity);
  }

  /**
   * Differs from createOrUpdateEntity only in using PUT, and reads the same EntityMutationResponse
   * type.
   */
  public EntityMutationResponse partiallyUpdateEntity(Map<String, String> requestProperties,
      AtlasEntity.AtlasEntityWithExtInfo entity) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity");
    String path = builder.build().toString();
    byte[] payload = JacksonMapper.INSTANCE.writeValueAsBytes(entity);
    return httpRequest(path, "PUT", payload, requestProperties, ENTITY_MUTATION_RESPONSE_TYPE);
  }

  /**
   * Uses the default request properties and a null includeInternalPrefix, so that parameter is
   * omitted.
   */
  public AtlasEntity.AtlasEntityWithExtInfo getEntity(String typeName, String qualifiedName,
      boolean minExtInfo, boolean ignoreRelationships) throws IOException, RestClientException {
    return getEntity(DEFAULT_REQUEST_PROPERTIES, typeName, qualifiedName, minExtInfo,
        ignoreRelationships, null);
  }

  public AtlasEntity.AtlasEntityWithExtInfo getEntity(Map<String, String> requestProperties,
      String typeName, String qualifiedName, boolean minExtInfo, boolean ignoreRelationships)
      throws RestClientException, IOException {
    return getEntity(requestProperties, typeName, qualifiedName, minExtInfo, ignoreRelationships,
        null);
  }

  /**
   * Template values are filled by position: the first build argument goes to {typeName} and the
   * second to {qualifiedName}. minExtInfo and ignoreRelationships are always sent as true or
   * false; includeInternalPrefix is added only when non-null.
   */
  public AtlasEntity.AtlasEntityWithExtInfo getEntity(Map<String, String> requestProperties,
      String typeName, String qualifiedName, boolean minExtInfo, boolean ignoreRelationships,
      String includeInternalPrefix)
      throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/type/{typeName}/name/{qualifiedName}")
        .queryParam("minExtInfo", minExtInfo)
        .queryParam("ignoreRelationships", ignoreRelationships);
    if (includeInternalPrefix != null) {
      builder.queryParam("includeInternalPrefix", includeInternalPrefix);
    }
    String path = builder.build(typeName, qualifiedName).toString();
    return httpRequest(path, "GET", null, requestProperties, ENTITY_TYPE);
  }

  /**
   * This short form never purges, because it passes purge=false.
   */
  public void deleteEntity(String typeName, String qualifiedName)
      throws IOException, RestClientException {
    deleteEntity(DEFAULT_REQUEST_PROPERTIES, typeName, qualifiedName, false);
  }

  /**
   * Uses the same entity path template as getEntity. purge is always sent as a query parameter,
   * and the body is read as Void.
   */
  public void deleteEntity(Map<String, String> requestProperties, String typeName,
      String qualifiedName, boolean purge) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/type/{typeName}/name/{qualifiedName}")
        .queryParam("purge", purge);
    String path = builder.build(typeName, qualifiedName).toString();
    httpRequest(path, "DELETE", null, requestProperties, VOID_TYPE);
  }

  public List<TagDefResponse> createTagDefs(List<TagDef> tagDefs)
      throws IOException, RestClientException {
    return createTagDefs(DEFAULT_REQUEST_PROPERTIES, tagDefs);
  }

  /**
   * Creates every definition in the list with one POST and reads back a list of TagDefResponse
   * entries.
   */
  public List<TagDefResponse> createTagDefs(Map<String, String> requestProperties,
      List<TagDef> tagDefs) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/tagdefs");
    String path = builder.build().toString();
    byte[] payload = JacksonMapper.INSTANCE.writeValueAsBytes(tagDefs);
    return httpRequest(path, "POST", payload, requestProperties, TAG_DEFS_TYPE);
  }

  public List<TagDefResponse> getTagDefs(String prefix, String substring)
      throws IOException, RestClientException {
    return getTagDefs(DEFAULT_REQUEST_PROPERTIES, prefix, substring);
  }

  /**
   * Lists tag definitions, passing prefix and substring as query parameters to the same path that
   * createTagDefs posts to.
   */
  public List<TagDefResponse> getTagDefs(Map<String, String> requestProperties, String prefix,
      String substring) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/tagdefs")
        .queryParam("prefix", prefix)
        .queryParam("substring", substring);
    String path = builder.build().toString();
    return httpRequest(path, "GET", null, requestProperties, TAG_DEFS_TYPE);
  }

  public TagDef getTagDef(String tagName) throws IOException, RestClientException {
    return getTagDef(DEFAULT_REQUEST_PROPERTIES, tagName);
  }

  /**
   * Fetches one definition by name from a templated path; unlike the list call, it reads a bare
   * TagDef rather than TagDefResponse entries.
   */
  public TagDef getTagDef(Map<String, String> requestProperties, String tagName)
      throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/tagdefs/{tagName}");
    String path = builder.build(tagName).toString();
    return httpRequest(path, "GET", null, requestProperties, TAG_DEF_TYPE);
  }

  public List<TagDefResponse> updateTagDefs(List<TagDef> tagDefs) throws IOException, RestClientException {
    return updateTagDefs(DEFAULT_REQUEST_PROPERTIES, tagDefs);
  }

  /**
   * Uses the same path and body shape as createTagDefs but with PUT, so only the verb
   * distinguishes update from create.
   */
  public List<TagDefResponse> updateTagDefs(Map<String, String> requestProperties,
      List<TagDef> tagDefs) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/tagdefs");
    String path = builder.build().toString();
    byte[] payload = JacksonMapper.INSTANCE.writeValueAsBytes(tagDefs);
    return httpRequest(path, "PUT", payload, requestProperties, TAG_DEFS_TYPE);
  }

  public String deleteTagDef(String tagName) throws IOException, RestClientException {
    return deleteTagDef(DEFAULT_REQUEST_PROPERTIES, tagName);
  }

  /**
   * Deletes one definition by name and returns the response body read as a String.
   */
  public String deleteTagDef(Map<String, String> requestProperties, String tagName)
      throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/tagdefs/{tagName}");
    String path = builder.build(tagName).toString();
    return httpRequest(path, "DELETE", null, requestProperties, STRING_TYPE);
  }

  public List<BusinessMetadataDefResponse> createBMDefs(List<AtlasBusinessMetadataDef> bmDefs)
      throws IOException, RestClientException {
    return createBMDefs(DEFAULT_REQUEST_PROPERTIES, bmDefs);
  }

  /**
   * The business-metadata definitions mirror the tag-definition calls: POST to create, GET by
   * prefix or name, PUT to update, and DELETE returning a String, all under
   * /catalog/v1/types/businessmetadatadefs.
   */
  public List<BusinessMetadataDefResponse> createBMDefs(Map<String, String> requestProperties,
      List<AtlasBusinessMetadataDef> bmDefs) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/businessmetadatadefs");
    String path = builder.build().toString();
    byte[] payload = JacksonMapper.INSTANCE.writeValueAsBytes(bmDefs);
    return httpRequest(path, "POST", payload, requestProperties, BM_DEFS_TYPE);
  }

  public List<BusinessMetadataDefResponse> getBMDefs(String prefix)
      throws IOException, RestClientException {
    return getBMDefs(DEFAULT_REQUEST_PROPERTIES, prefix);
  }

  /**
   * Takes only a prefix filter, unlike getTagDefs, which also sends a substring.
   */
  public List<BusinessMetadataDefResponse> getBMDefs(Map<String, String> requestProperties,
      String prefix) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/businessmetadatadefs")
        .queryParam("prefix", prefix);
    String path = builder.build().toString();
    return httpRequest(path, "GET", null, requestProperties, BM_DEFS_TYPE);
  }

  public AtlasBusinessMetadataDef getBMDef(String bmName) throws IOException, RestClientException {
    return getBMDef(DEFAULT_REQUEST_PROPERTIES, bmName);
  }

  /**
   * Reads the named definition directly as an AtlasBusinessMetadataDef.
   */
  public AtlasBusinessMetadataDef getBMDef(Map<String, String> requestProperties, String bmName)
      throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/businessmetadatadefs/{bmName}");
    String path = builder.build(bmName).toString();
    return httpRequest(path, "GET", null, requestProperties, BM_DEF_TYPE);
  }

  public List<BusinessMetadataDefResponse> updateBMDefs(List<AtlasBusinessMetadataDef> bmDefs)
      throws IOException, RestClientException {
    return updateBMDefs(DEFAULT_REQUEST_PROPERTIES, bmDefs);
  }

  /**
   * Sends the same list shape as createBMDefs, with PUT.
   */
  public List<BusinessMetadataDefResponse> updateBMDefs(Map<String, String> requestProperties,
      List<AtlasBusinessMetadataDef> bmDefs) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/businessmetadatadefs");
    String path = builder.build().toString();
    byte[] payload = JacksonMapper.INSTANCE.writeValueAsBytes(bmDefs);
    return httpRequest(path, "PUT", payload, requestProperties, BM_DEFS_TYPE);
  }

  public String deleteBMDef(String bmName) throws IOException, RestClientException {
    return deleteBMDef(DEFAULT_REQUEST_PROPERTIES, bmName);
  }

  /**
   * Returns the delete response body as a String, as deleteTagDef does.
   */
  public String deleteBMDef(Map<String, String> requestProperties, String bmName)
      throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/businessmetadatadefs/{bmName}");
    String path = builder.build(bmName).toString();
    return httpRequest(path, "DELETE", null, requestProperties, STRING_TYPE);
  }

  public List<TagResponse> createTags(List<Tag> tags) throws IOException, RestClientException {
    return createTags(DEFAULT_REQUEST_PROPERTIES, tags);
  }

  /**
   * Attaches tags to entities in bulk by POSTing the Tag list to /catalog/v1/entity/tags;
   * updateTags PUTs the same shape to the same path.
   */
  public List<TagResponse> createTags(Map<String, String> requestProperties,
      List<Tag> tags) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/tags");
    String path = builder.build().toString();
    byte[] payload = JacksonMapper.INSTANCE.writeValueAsBytes(tags);
    return httpRequest(path, "POST", payload, requestProperties, TAGS_TYPE);
  }

  public List<TagResponse> getTags(String typeName, String qualifiedName)
      throws IOException, RestClientException {
    return getTags(DEFAULT_REQUEST_PROPERTIES, typeName, qualifiedName);
  }

  /**
   * Lists the tags on one entity; typeName and qualifiedName fill the path template in that order.
   */
  public List<TagResponse> getTags(Map<String, String> requestProperties, String typeName,
      String qualifiedName) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/type/{typeName}/name/{qualifiedName}/tags");
    String path = builder.build(typeName, qualifiedName).toString();
    return httpRequest(path, "GET", null, requestProperties, TAGS_TYPE);
  }

  public List<TagResponse> updateTags(List<Tag> tags) throws IOException, RestClientException {
    return updateTags(DEFAULT_REQUEST_PROPERTIES, tags);
  }

  /**
   * Update counterpart of createTags, and it reads the same TagResponse list.
   */
  public List<TagResponse> updateTags(Map<String, String> requestProperties,
      List<Tag> tags) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/tags");
    String path = builder.build().toString();
    byte[] payload = JacksonMapper.INSTANCE.writeValueAsBytes(tags);
    return httpRequest(path, "PUT", payload, requestProperties, TAGS_TYPE);
  }

  public void deleteTag(String typeName, String qualifiedName, String tagName)
      throws IOException, RestClientException {
    deleteTag(DEFAULT_REQUEST_PROPERTIES, typeName, qualifiedName, tagName);
  }

  /**
   * The three template values are filled in order: typeName, qualifiedName, then tagName. Swapping
   * arguments addresses a different resource rather than failing locally.
   */
  public void deleteTag(Map<String, String> requestProperties, String typeName,
      String qualifiedName, String tagName)
      throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/type/{typeName}/name/{qualifiedName}/tags/{tagName}");
    String path = builder.build(typeName, qualifiedName, tagName).toString();
    httpRequest(path, "DELETE", null, requestProperties, VOID_TYPE);
  }

  public List<BusinessMetadataResponse> createBMs(List<BusinessMetadata> bms)
      throws IOException, RestClientException {
    return createBMs(DEFAULT_REQUEST_PROPERTIES, bms);
  }

  /**
   * Attaches business metadata to entities in bulk; updateBMs uses PUT on the same path.
   */
  public List<BusinessMetadataResponse> createBMs(Map<String, String> requestProperties,
      List<BusinessMetadata> bms) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/businessmetadata");
    String path = builder.build().toString();
    byte[] payload = JacksonMapper.INSTANCE.writeValueAsBytes(bms);
    return httpRequest(path, "POST", payload, requestProperties, BMS_TYPE);
  }

  public List<BusinessMetadataResponse> getBMs(String typeName, String qualifiedName)
      throws IOException, RestClientException {
    return getBMs(DEFAULT_REQUEST_PROPERTIES, typeName, qualifiedName);
  }

  /**
   * Lists the business metadata on one entity, using the same positional template filling as
   * getTags.
   */
  public List<BusinessMetadataResponse> getBMs(Map<String, String> requestProperties,
      String typeName, String qualifiedName) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/type/{typeName}/name/{qualifiedName}/businessmetadata");
    String path = builder.build(typeName, qualifiedName).toString();
    return httpRequest(path, "GET", null, requestProperties, BMS_TYPE);
  }

  public List<BusinessMetadataResponse> updateBMs(List<BusinessMetadata> bms)
      throws IOException, RestClientException {
    return updateBMs(DEFAULT_REQUEST_PROPERTIES, bms);
  }

  /**
   * Update counterpart of createBMs with the same body and response types.
   */
  public List<BusinessMetadataResponse> updateBMs(Map<String, String> requestProperties,
      List<BusinessMetadata> bms) throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/businessmetadata");
    String path = builder.build().toString();
    byte[] payload = JacksonMapper.INSTANCE.writeValueAsBytes(bms);
    return httpRequest(path, "PUT", payload, requestProperties, BMS_TYPE);
  }

  public void deleteBM(String typeName, String qualifiedName, String bmName)
      throws IOException, RestClientException {
    deleteBM(DEFAULT_REQUEST_PROPERTIES, typeName, qualifiedName, bmName);
  }

  /**
   * Removes one named business-metadata entry from an entity; the template values are filled as
   * typeName, qualifiedName, bmName.
   */
  public void deleteBM(Map<String, String> requestProperties, String typeName,
      String qualifiedName, String bmName)
      throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/type/{typeName}/name/{qualifiedName}/businessmetadata/{bmName}");
    String path = builder.build(typeName, qualifiedName, bmName).toString();
    httpRequest(path, "DELETE", null, requestProperties, VOID_TYPE);
  }

  /**
   * Only the form taking request properties exists here; the list of SchemaMetadata is POSTed to
   * /catalog/v1/entity/schematags and the response is read as SchemaTagsResponse entries.
   */
  @Deprecated
  public List<SchemaTagsResponse> updateSchemaTags(Map<String, String> requestProperties,
      List<SchemaMetadata> schemaMetadataList)
      throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/schematags");
    String path = builder.build().toString();
    byte[] payload = JacksonMapper.INSTANCE.writeValueAsBytes(schemaMetadataList);
    return httpRequest(path, "POST", payload, requestProperties, SCHEMA_TAGS_TYPE);
  }

  /**
   * The convenience forms use a single Content-Type: application/graphql property instead of
   * DEFAULT_REQUEST_PROPERTIES, since the body is raw query text. An empty variables map means no
   * variables parameter is sent.
   */
  public JsonNode graphQL(String query) throws IOException, RestClientException {
    Map<String, String> requestProperties = Collections.singletonMap("Content-Type", "application/graphql");
    return graphQL(requestProperties, query, Collections.emptyMap());
  }

  /**
   * Uses the same single Content-Type property as the query-only form; the caller's variables map
   * is passed through.
   */
  public JsonNode graphQL(String query, Map<String, Object> variables)
      throws IOException, RestClientException {
    Map<String, String> requestProperties = Collections.singletonMap("Content-Type", "application/graphql");
    return graphQL(requestProperties, query, variables);
  }

  /**
   * Request properties are passed through unchanged, so callers of this form must set their own
   * Content-Type.
   */
  public JsonNode graphQL(Map<String, String> requestProperties, String query,
      Map<String, Object> variables)
      throws IOException, RestClientException {
    UriBuilder builder = UriBuilder.fromPath("/catalog/graphql");
    // A null or empty map adds nothing. Otherwise the map is turned into JSON by OBJECT_MAPPER,
    // URL-encoded as UTF-8 and added as one variables parameter; for example {"id":1} is encoded
    // as %7B%22id%22%3A1%7D.
    if (variables != null && !variables.isEmpty()) {
      builder.queryParam(
          "variables",
          URLEncoder.encode(OBJECT_MAPPER.writeValueAsString(variables), "UTF-8")
      );
    }
    String path = builder.build().toString();
    // The query text itself becomes the POST body as UTF-8 bytes, so a null query throws
    // NullPointerException here. The response is read as a JsonNode tree for the caller to
    // interpret.
    return httpRequest(path, "POST", query.getBytes(StandardCharsets.UTF_8),
        requestProperties, JSON_NODE_TYPE);
  }
}
