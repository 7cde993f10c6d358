/*
 * Resolves a type plus unique-attribute values to an entity guid by querying the graph directly.
 * getGuidByUniqueAttributes tries each unique attribute that has a value. For each one it can
 * first ask the full-text vertex index, then runs property queries on the type and, when it has
 * subtypes, on its supertype key, stopping at the first vertex found. Every sub-lookup, and the
 * whole lookup, reports its elapsed milliseconds to the MetricsManager. The index flag is read
 * once, at construction.
 */
package io.confluent.catalog.hook;

import io.confluent.catalog.DataCatalogConfig;
import io.confluent.catalog.metrics.MetricsManager;
import java.util.Iterator;
import java.util.Map;
import java.util.function.LongConsumer;
import javax.inject.Inject;
import javax.inject.Singleton;
import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.repository.Constants;
import org.apache.atlas.repository.graphdb.AtlasGraph;
import org.apache.atlas.repository.graphdb.AtlasIndexQuery;
import org.apache.atlas.repository.graphdb.AtlasVertex;
import org.apache.atlas.repository.store.graph.v2.AtlasGraphUtilsV2;
import org.apache.atlas.type.AtlasEntityType;
import org.apache.atlas.type.AtlasStructType.AtlasAttribute;

/**
 * Finds entities by their unique attributes in a given state (Atlas's own lookup finds active
 * entities only), timing each step in the catalog's metrics. With
 * catalog.use.index.query.unique.attr the vertex index is asked first.
 */
@Singleton
public class AtlasGraphUtils {

  private final AtlasGraph graph;
  private final MetricsManager metricsManager;
  private final boolean useIndexQuery;

  @Inject
  public AtlasGraphUtils(AtlasGraph graph, DataCatalogConfig config, MetricsManager metricsManager) {
    this.graph = graph;
    this.metricsManager = metricsManager;
    this.useIndexQuery = config.useAtlasIndexQueryToFindEntityByUniqueAttr();
  }

  /**
   * The guid of the entity of the type (or a subtype) in the given state whose unique attribute
   * has the given value; throws INSTANCE_BY_UNIQUE_ATTRIBUTE_NOT_FOUND when there is none.
   */
  public String getGuidByUniqueAttributes(AtlasEntityType entityType,
                                          Map<String, Object> attrValues,
                                          AtlasEntity.Status status) throws AtlasBaseException {
    // Wall-clock milliseconds are used, so the recorded duration covers every attribute tried,
    // including the ones that missed.
    long startTimeMs = System.currentTimeMillis();
    AtlasVertex vertex = null;
    // Attributes are tried in the map's iteration order and the first hit wins, so when the caller
    // supplies values for two unique attributes, the one reached first decides the result.
    for (AtlasAttribute attribute : entityType.getUniqAttributes().values()) {
      Object value = attrValues.get(attribute.getName());
      // Attributes the caller did not supply are skipped; if none is supplied, vertex stays null
      // and the not-found exception is thrown.
      if (value == null) {
        continue;
      }
      if (useIndexQuery) {
        vertex = findByIndexQuery(entityType, attribute, value, status);
      }
      // The property query also runs when the index finds nothing, so the index is only a faster
      // first try and never the sole source.
      if (vertex == null) {
        vertex = findByProperty(entityType, attribute, value, status);
      }
      if (vertex != null) {
        break;
      }
    }
    metricsManager.recordFindByUniqueAttributes(System.currentTimeMillis() - startTimeMs);
    if (vertex == null) {
      throw new AtlasBaseException(AtlasErrorCode.INSTANCE_BY_UNIQUE_ATTRIBUTE_NOT_FOUND,
          entityType.getTypeName(), attrValues.toString());
    }
    return AtlasGraphUtilsV2.getIdFromVertex(vertex);
  }

  /**
   * Active entities carry the unique-indexed property; others are found by the plain one. The
   * type itself is tried before its subtypes (vertices listing it as a supertype).
   */
  private AtlasVertex findByProperty(AtlasEntityType entityType, AtlasAttribute attribute,
                                     Object value, AtlasEntity.Status status) {
    boolean active = status == AtlasEntity.Status.ACTIVE;
    String property = active ? attribute.getVertexUniquePropertyName()
        : attribute.getVertexPropertyName();
    // Each query records into its own metric, chosen by type key versus supertype key and unique
    // versus plain property, which gives four separate timings.
    AtlasVertex vertex = find(Constants.ENTITY_TYPE_PROPERTY_KEY, entityType.getTypeName(),
        property, value, status, active ? metricsManager::recordFindByTypeAndUniquePropertyName
            : metricsManager::recordFindByTypeAndPropertyName);
    // The supertype query is skipped for a type with no subtypes, saving a second graph query that
    // could only return nothing.
    if (vertex == null && !entityType.getAllSubTypes().isEmpty()) {
      vertex = find(Constants.SUPER_TYPES_PROPERTY_KEY, entityType.getTypeName(), property, value,
          status, active ? metricsManager::recordFindBySuperTypeAndUniquePropertyName
              : metricsManager::recordFindBySuperTypeAndPropertyName);
    }
    return vertex;
  }

  private AtlasVertex find(String typeKey, String typeName, String property, Object value,
                           AtlasEntity.Status status, LongConsumer recorder) {
    long startTimeMs = System.currentTimeMillis();
    Iterator<AtlasVertex> vertices = graph.query()
        .has(typeKey, typeName)
        .has(property, value)
        .has(Constants.STATE_PROPERTY_KEY, status.name())
        .vertices().iterator();
    // Only the first matching vertex is taken; if several match, the graph's iteration order
    // decides which one is returned.
    AtlasVertex ret = vertices.hasNext() ? vertices.next() : null;
    recorder.accept(System.currentTimeMillis() - startTimeMs);
    return ret;
  }

  /**
   * Asks the vertex index for candidates and keeps the first whose value matches exactly, as the
   * index may tokenize the value. The value is quoted as a phrase.
   */
  private AtlasVertex findByIndexQuery(AtlasEntityType entityType, AtlasAttribute attribute,
                                       Object value, AtlasEntity.Status status) {
    long startTimeMs = System.currentTimeMillis();
    String prefix = AtlasGraphUtilsV2.getIndexSearchPrefix();
    // The query joins the type (the type and all its subtypes), the state and the attribute with
    // AND; backslashes are escaped before quotes, so the escape added for a quote is not doubled,
    // e.g. x"y becomes "x\"y" and x\y becomes "x\\y".
    String query = prefix + "\"" + Constants.ENTITY_TYPE_PROPERTY_KEY + "\":("
        + entityType.getTypeAndAllSubTypesQryStr() + ") AND "
        + prefix + "\"" + Constants.STATE_PROPERTY_KEY + "\":" + status.name() + " AND "
        + prefix + "\"" + attribute.getVertexPropertyName() + "\":"
        + "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    AtlasVertex ret = null;
    Iterator<AtlasIndexQuery.Result> results =
        graph.indexQuery(Constants.VERTEX_INDEX, query).vertices();
    // equals compares with the caller's value object itself, so a value of another Java type than
    // the stored property, e.g. an Integer against a Long, never matches here and the property
    // query is used instead.
    while (ret == null && results.hasNext()) {
      AtlasVertex vertex = results.next().getVertex();
      if (value.equals(vertex.getProperty(attribute.getVertexPropertyName(), Object.class))) {
        ret = vertex;
      }
    }
    metricsManager.recordGetVertexFromIndexQuery(System.currentTimeMillis() - startTimeMs);
    return ret;
  }
}
