/*
 * Resolves one GraphQL field on an Atlas entity header that arrives as the fetch source. Three
 * synthetic fields (entity_status, business_metadata, tags) are computed from the header directly;
 * other fields read the matching Atlas attribute. When that value references other entities, their
 * graph vertices are loaded, checked by an in-memory predicate built from the field's filter
 * arguments, and turned into headers limited to the sub-fields the query selected. When the
 * predicate rejects the result, the fetcher returns null and marks the field's
 * BidirectionalContext to skip; the tenant is read from the GraphQL context under "tenant".
 */
package io.confluent.catalog.web.graphql.schema;

import graphql.GraphQLContext;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLEnumValueDefinition;
import graphql.schema.GraphQLType;
import graphql.schema.SelectedField;

import io.confluent.catalog.hook.SchemaAtlasTypes;
import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.catalog.web.graphql.schema.util.BidirectionalContext;
import io.confluent.catalog.web.graphql.schema.util.SearchPredicates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.repository.graphdb.AtlasGraph;
import org.apache.atlas.repository.graphdb.AtlasVertex;
import org.apache.atlas.repository.store.graph.v2.AtlasGraphUtilsV2;
import org.apache.atlas.repository.store.graph.v2.EntityGraphRetriever;
import org.apache.atlas.type.AtlasEntityType;
import org.apache.atlas.type.AtlasEnumType;
import org.apache.atlas.type.AtlasType;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.commons.collections.Predicate;

public class AttributeFetcher implements DataFetcher {
  protected final AtlasTypeRegistry typeRegistry;
  protected final AtlasGraph graph;
  protected final EntityGraphRetriever entityRetriever;
  protected final String entityTypeName;
  /**
   * Resolved once at construction; used to find schema vertices by qualified name when a header
   * lacks its schema reference.
   */
  protected final AtlasEntityType schemaEntityType;
  protected final String attributeName;
  /**
   * Optional type handed to the in-memory predicate builder; null when the five-argument
   * constructor is used.
   */
  protected final AtlasEntityType relType;

  public AttributeFetcher(AtlasTypeRegistry typeRegistry, 
                          AtlasGraph graph,
                          EntityGraphRetriever entityRetriever,
                          String entityTypeName,
                          String attributeName) {
    this(typeRegistry, graph, entityRetriever, entityTypeName, attributeName, null);
  }

  public AttributeFetcher(AtlasTypeRegistry typeRegistry,
                          AtlasGraph graph,
                          EntityGraphRetriever entityRetriever,
                          String entityTypeName,
                          String attributeName,
                          AtlasEntityType relType) {
    this.typeRegistry = typeRegistry;
    this.graph = graph;
    this.entityRetriever = entityRetriever;
    this.entityTypeName = entityTypeName;
    this.schemaEntityType = typeRegistry.getEntityTypeByName(SchemaAtlasTypes.SR_SCHEMA.getName());
    this.attributeName = attributeName;
    this.relType = relType;
  }

  @Override
  public Object get(DataFetchingEnvironment environment) throws AtlasBaseException {
    GraphQLContext context = environment.getGraphQlContext();
    // The tenant is needed to strip tenant prefixes from returned names and to build qualified
    // names for lookups.
    String tenant = context.get("tenant");

    AtlasEntityHeader entity = environment.getSource();
    AtlasEntityType entityType = (AtlasEntityType) typeRegistry.getType(entityTypeName);

    String attrName = environment.getField().getName();
    // The status enum's name, lowercased, so ACTIVE becomes "active".
    if (attrName.equals("entity_status")) {
      return entity.getStatus().name().toLowerCase(Locale.ROOT);
    }

    if (attrName.equals("business_metadata")) {
      // For each business metadata name and each of its attribute names, builds the key
      // "name.attr", keeps only keys with a non-null value on the entity, and reports each with
      // the tenant prefix stripped; e.g. with bm holding a and b where only bm.a is set, one
      // BusinessAttribute for bm.a results.
      return entityType.getBusinessAttributes()
          .entrySet()
          .stream()
          .flatMap(e -> e.getValue().keySet().stream().map(attr -> e.getKey() + "." + attr))
          .flatMap(attr -> entity.getAttribute(attr) == null ? Stream.empty() :
              Stream.of(new BusinessAttribute(
                QualifiedNameGenerator.stripTypeTenantPrefix(tenant, attr), 
                entity.getAttribute(attr))))
          .collect(Collectors.toList());
    }

    if (attrName.equals("tags")) {
      // Classification names are returned with the tenant prefix removed.
      return entity.getClassificationNames()
          .stream()
          .map(s -> QualifiedNameGenerator.stripTypeTenantPrefix(tenant, s))
          .collect(Collectors.toList());
    }

    Set<String> attrs;
    // Immediate sub-field names become the attribute set loaded for related entities; __typename
    // is dropped because it is no Atlas attribute. Without a selection set, as for scalar fields,
    // the set is empty.
    if (environment.getSelectionSet() != null) {
      attrs = environment.getSelectionSet().getImmediateFields()
          .stream().map(SelectedField::getName)
          .filter(name -> !name.equals("__typename"))
          .collect(Collectors.toSet());
    } else {
      attrs = Collections.emptySet();
    }

    // The synthetic names above are matched before unalias is applied, so they are compared
    // against the raw field name.
    attrName = GraphQLSchemaBuilder.unalias(attrName);
    Object attrValue = entity.getAttribute(attrName);
    // A missing schema reference is recovered by building the schema's qualified name from the
    // entity's context and numeric id, then finding the schema vertex whose unique qualifiedName
    // matches.
    if (attrValue == null && attrName.equals("schema")) {
      String ctx = (String) entity.getAttribute("context");
      int id = ((Number) entity.getAttribute("id")).intValue();
      String qualifiedName = QualifiedNameGenerator.getQualifiedName(tenant, ctx, id);
      Map<String, Object> attributes = Collections.singletonMap("qualifiedName", qualifiedName);
      AtlasVertex entityVertex =
          AtlasGraphUtilsV2.getVertexByUniqueAttributes(graph, schemaEntityType, attributes);
      return filter(environment, tenant, entityVertex, attrs);
    }

    // A single reference loads its vertex by GUID and returns one filtered header.
    if (attrValue instanceof AtlasObjectId) {
      AtlasObjectId objId = (AtlasObjectId)attrValue;
      AtlasVertex entityVertex = AtlasGraphUtilsV2.findByGuid(graph, objId.getGuid());
      return filter(environment, tenant, entityVertex, attrs);
    }

    // Only AtlasObjectId elements are followed; any other element in the collection is dropped,
    // and the remaining vertices are filtered as a list.
    if (attrValue instanceof Collection) {
      Collection<Object> objIds = (Collection)attrValue;
      List<AtlasVertex> entityVertices = new ArrayList<>();
      for (Object obj : objIds) {
        if (obj instanceof AtlasObjectId) {
          AtlasObjectId objId = (AtlasObjectId)obj;
          entityVertices.add(AtlasGraphUtilsV2.findByGuid(graph, objId.getGuid()));
        }
      }
      return filter(environment, tenant, entityVertices, attrs);
    }

    // Atlas keeps enum values as strings; they are mapped to the GraphQL enum's value. If no enum
    // value has that name, the raw string is returned. A relationship without a value has no
    // attribute here.
    AtlasType attrType = entityType.getAttribute(attrName) != null
        ? entityType.getAttribute(attrName).getAttributeType() : null;
    if (attrType instanceof AtlasEnumType && attrValue instanceof String) {
      GraphQLType fieldType = environment.getFieldDefinition().getType();
      if (fieldType instanceof GraphQLEnumType) {
        GraphQLEnumValueDefinition enumValue = ((GraphQLEnumType) fieldType).getValue((String) attrValue);
        if (enumValue != null) {
          return enumValue.getValue();
        }
      }
    }

    return attrValue;
  }

  /**
   * Returns the header for one related vertex, or null when the field's filter arguments reject
   * it; a null predicate means no filtering. On rejection the local context is cast to
   * BidirectionalContext and flagged to skip, so that context must be set for filtered fields.
   */
  private AtlasEntityHeader filter(DataFetchingEnvironment env,
                                   String tenant,
                                   AtlasVertex entityVertex,
                                   Set<String> attrs)
      throws AtlasBaseException 
  {
    SearchParameters.FilterCriteria attrCriteria =
        GraphQLQueryFactory.getAttrCriteria(env, tenant);
    List<String> tags =
        GraphQLQueryFactory.getTags(env, tenant);
    Predicate predicate = SearchPredicates.toInMemoryPredicate(typeRegistry,
        relType, attrCriteria, tags);
    if (predicate != null && !predicate.evaluate(entityVertex)) {
      BidirectionalContext localContext = env.getLocalContext();
      localContext.setSkip(true);
      return null;
    }
    return entityRetriever.toAtlasEntityHeader(entityVertex, attrs);
  }

  /**
   * List form of filter: vertices failing the predicate are removed, and if none remain the
   * context is flagged to skip and null is returned in place of an empty list. With no predicate
   * every vertex is converted, so an empty input yields an empty list.
   */
  private List<AtlasEntityHeader> filter(DataFetchingEnvironment env,
                                         String tenant,
                                         List<AtlasVertex> entityVertices,
                                         Set<String> attrs)
      throws AtlasBaseException
  {
    SearchParameters.FilterCriteria attrCriteria =
        GraphQLQueryFactory.getAttrCriteria(env, tenant);
    List<String> tags =
        GraphQLQueryFactory.getTags(env, tenant);
    Predicate predicate = SearchPredicates.toInMemoryPredicate(typeRegistry,
        relType, attrCriteria, tags);
    if (predicate != null) {
      entityVertices = entityVertices.stream()
          .filter(v -> predicate.evaluate(v))
          .collect(Collectors.toList());
      if (entityVertices.isEmpty()) {
        BidirectionalContext localContext = env.getLocalContext();
        localContext.setSkip(true);
        return null;
      }
    }
    List<AtlasEntityHeader> entities = new ArrayList<>();
    for (AtlasVertex entityVertex : entityVertices) {
      entities.add(entityRetriever.toAtlasEntityHeader(entityVertex, attrs));
    }
    return entities;
  }

  /**
   * Name and value of one business attribute set on an entity, as listed by the business_metadata
   * field; equality and hashing use both.
   */
  public static class BusinessAttribute {
    private String name;
    private Object value;

    public BusinessAttribute(String name, Object value) {
      this.name = name;
      this.value = value;
    }

    public String getName() {
      return name;
    }

    public Object getValue() {
      return value;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      BusinessAttribute that = (BusinessAttribute) o;
      return Objects.equals(name, that.name) &&
          Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, value);
    }
  }
}
