/*
 * Passes the given graph to Atlas's NativeJanusGraphQuery and adds nothing else, so it behaves
 * exactly as the inherited native query.
 */
package io.confluent.catalog.atlas.repository.graphdb.janus.query;

import org.apache.atlas.repository.graphdb.janus.AtlasJanusGraph;
import org.apache.atlas.repository.graphdb.janus.query.NativeJanusGraphQuery;

/**
 * Atlas's native JanusGraph query, built by CfltAtlasJanusGraphQuery for the catalog's graph.
 */
public class CfltNativeJanusGraphQuery extends NativeJanusGraphQuery {

  public CfltNativeJanusGraphQuery(AtlasJanusGraph graph) {
    super(graph);
  }
}
