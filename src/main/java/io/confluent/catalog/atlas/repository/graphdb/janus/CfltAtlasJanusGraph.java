/*
 * Wraps the Atlas JanusGraph adapter so that graph queries and schema management go through the
 * catalog's own query and management classes. The no-argument and graph-taking constructors only
 * delegate to the parent. It also lets a caller switch JanusGraph's uniqueness verification on or
 * off for the transaction bound to the calling thread. That switch works by writing a private flag
 * of the transaction's configuration through reflection.
 */
package io.confluent.catalog.atlas.repository.graphdb.janus;

import io.confluent.catalog.atlas.repository.graphdb.janus.query.CfltAtlasJanusGraphQuery;

import java.lang.reflect.Field;

import org.apache.atlas.repository.graphdb.AtlasGraphManagement;
import org.apache.atlas.repository.graphdb.AtlasGraphQuery;
import org.apache.atlas.repository.graphdb.janus.AtlasJanusEdge;
import org.apache.atlas.repository.graphdb.janus.AtlasJanusGraph;
import org.apache.atlas.repository.graphdb.janus.AtlasJanusVertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.graphdb.tinkerpop.JanusGraphBlueprintsGraph;
import org.janusgraph.graphdb.transaction.StandardJanusGraphTx;
import org.janusgraph.graphdb.transaction.TransactionConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfltAtlasJanusGraph extends AtlasJanusGraph {

  private static final Logger LOG = LoggerFactory.getLogger(CfltAtlasJanusGraph.class);

  public CfltAtlasJanusGraph() {

    super();
  }

  public CfltAtlasJanusGraph(JanusGraph graphInstance) {

    super(graphInstance);
  }

  @Override
  public AtlasGraphQuery<AtlasJanusVertex, AtlasJanusEdge> query() {

    // Each call builds a fresh top-level query bound to this graph, so query state is never shared
    // between callers.
    return new CfltAtlasJanusGraphQuery(this);
  }

  @Override
  public AtlasGraphManagement getManagementSystem() {

    // Opens a new JanusGraph management session on every call; the caller owns it and must commit
    // or roll it back.
    return new CfltAtlasJanusGraphManagement(this, getGraph().openManagement());
  }

  // Enables or disables uniqueness checks for the current thread's transaction
  public void setVerifyUniqueness(boolean enable) {
    // Both casts assume the graph is a Blueprints graph with a standard transaction already open
    // on this thread, otherwise a ClassCastException is thrown.
    JanusGraphBlueprintsGraph g = (JanusGraphBlueprintsGraph) getGraph();
    StandardJanusGraphTx tx = (StandardJanusGraphTx) g.getCurrentThreadTx();
    TransactionConfiguration config = tx.getConfiguration();
    setVerifyUniqueness(config, enable);
  }

  private static void setVerifyUniqueness(TransactionConfiguration config, boolean enable) {
    // The flag has no setter on the immutable transaction config, so it is set via reflection
    try {
      Class cls = Class.forName("org.janusgraph.graphdb.transaction.StandardTransactionBuilder$ImmutableTxCfg");
      Field field = cls.getDeclaredField("hasVerifyUniqueness");
      field.setAccessible(true);
      // Changing the field changes the live configuration object, so the new value applies to the
      // rest of this transaction. If the config is not of this class, the write fails.
      field.setBoolean(config, enable);
    } catch (Exception e) {
      // Reflection failures, such as a renamed class or field, surface as an unchecked exception
      // rather than being ignored.
      throw new RuntimeException(e);
    }

  }
}
