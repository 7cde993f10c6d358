/*
 * Opens and holds the JanusGraph behind Atlas. getConfiguration() derives JanusGraph settings from
 * Atlas's configuration; getAtlasGraphInstance() opens one graph on first use and wraps it,
 * caching both in static fields under the class lock; unload() commits, closes and clears them.
 * The instance methods Atlas calls delegate to these statics, so every CfltAtlasJanusGraphDatabase
 * object shares one graph, while getGraphBulkLoading() opens a separate graph that is not cached.
 */
package io.confluent.catalog.atlas.repository.graphdb.janus;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.atlas.ApplicationProperties;
import org.apache.atlas.AtlasException;
import org.apache.atlas.repository.graphdb.AtlasGraph;
import org.apache.atlas.repository.graphdb.GraphDatabase;
import org.apache.atlas.repository.graphdb.janus.AtlasJanusEdge;
import org.apache.atlas.repository.graphdb.janus.AtlasJanusVertex;
import org.apache.atlas.repository.graphdb.janus.serializer.BigDecimalSerializer;
import org.apache.atlas.repository.graphdb.janus.serializer.BigIntegerSerializer;
import org.apache.atlas.repository.graphdb.janus.serializer.TypeCategorySerializer;
import org.apache.atlas.typesystem.types.DataTypes;
import org.apache.commons.configuration.Configuration;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.graphdb.database.serialize.attribute.SerializableSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The catalog's Atlas graph database, named by {@code atlas.graphdb.backend}. It opens JanusGraph
 * from the {@code atlas.graph.*} settings and hands out one process-wide CfltAtlasJanusGraph, kept
 * in statics as Atlas also reaches the graph statically. It does not touch Atlas's own
 * AtlasJanusGraphDatabase, which cannot load on Java 12 and later.
 */
public class CfltAtlasJanusGraphDatabase implements GraphDatabase<AtlasJanusVertex, AtlasJanusEdge> {

  private static final Logger LOG = LoggerFactory.getLogger(CfltAtlasJanusGraphDatabase.class);

  /**
   * Both fields are written only under the class lock; volatile lets isGraphLoaded() read them
   * without taking it.
   */
  private static volatile JanusGraph graphInstance;
  private static volatile CfltAtlasJanusGraph atlasGraphInstance;

  /**
   * The {@code atlas.graph.*} settings without the prefix, plus the serializers Atlas needs for
   * the values it stores on vertices.
   */
  public static Configuration getConfiguration() {
    try {
      Configuration config = ApplicationProperties.getSubsetConfiguration(
          ApplicationProperties.get(), "atlas.graph");
      // Each number yields its own key pair, e.g. 3 gives
      // attributes.custom.attribute3.attribute-class set to BigInteger's class name and the
      // matching serializer-class; each type needs a distinct number.
      addSerializer(config, 1, DataTypes.TypeCategory.class, TypeCategorySerializer.class);
      addSerializer(config, 2, ArrayList.class, SerializableSerializer.class);
      addSerializer(config, 3, BigInteger.class, BigIntegerSerializer.class);
      addSerializer(config, 4, BigDecimal.class, BigDecimalSerializer.class);
      return config;
    } catch (AtlasException e) {
      throw new RuntimeException(e);
    }
  }

  private static void addSerializer(Configuration config, int n, Class<?> type, Class<?> serializer) {
    // addProperty appends rather than replaces, so a key already present would gain a second
    // value.
    config.addProperty("attributes.custom.attribute" + n + ".attribute-class", type.getName());
    config.addProperty("attributes.custom.attribute" + n + ".serializer-class", serializer.getName());
  }

  /**
   * Opens the graph on first use; later calls return the same instance until unload().
   */
  public static synchronized CfltAtlasJanusGraph getAtlasGraphInstance() {
    // Check and open happen under the class lock, so concurrent first callers open JanusGraph only
    // once.
    if (atlasGraphInstance == null) {
      LOG.info("Opening JanusGraph");
      // If opening throws, both fields stay null and the next call tries again.
      graphInstance = JanusGraphFactory.open(getConfiguration());
      atlasGraphInstance = new CfltAtlasJanusGraph(graphInstance);
    }
    return atlasGraphInstance;
  }

  /**
   * Commits and closes the open graph, if any, so the next use opens it again (e.g. over a new
   * data directory).
   */
  public static synchronized void unload() {
    if (graphInstance != null) {
      // A graph already closed elsewhere is not committed again, but the fields are still cleared.
      if (graphInstance.isOpen()) {
        graphInstance.tx().commit();
        graphInstance.close();
      }
      graphInstance = null;
      atlasGraphInstance = null;
    }
  }

  @Override
  public boolean isGraphLoaded() {
    // True only after a graph has been opened, and false again after unload().
    return graphInstance != null;
  }

  @Override
  public AtlasGraph<AtlasJanusVertex, AtlasJanusEdge> getGraph() {
    return getAtlasGraphInstance();
  }

  /**
   * A separate graph over the same store, opened for batch loading.
   */
  @Override
  public AtlasGraph<AtlasJanusVertex, AtlasJanusEdge> getGraphBulkLoading() {
    // Opened on every call and never cached, so unload() does not close it; the caller owns it.
    Configuration config = getConfiguration();
    config.setProperty("storage.batch-loading", true);
    return new CfltAtlasJanusGraph(JanusGraphFactory.open(config));
  }

  @Override
  public void initializeTestGraph() {
  }

  /**
   * Closes the graph and drops all of its data.
   */
  @Override
  public void cleanup() {
    // Reading the graph before unload() clears the statics; if none is open, this opens one first
    // so drop has a graph to act on.
    JanusGraph graph = getAtlasGraphInstance().getGraph();
    unload();
    try {
      JanusGraphFactory.drop(graph);
    } catch (Exception e) {
      // A failed drop is only logged; the statics are already cleared by then.
      LOG.warn("Could not drop JanusGraph", e);
    }
  }
}
