/*
 * Tests that a JanusGraph mixed index keeps working after a key is added to it. setUp takes the
 * JanusGraph that backs the catalog out of the schema registry's hook injector. The test then
 * creates keys and a label, builds and enables the index, and queries a written vertex. Next it
 * adds a third key, reindexes, and checks that a vertex is found by the new key.
 */
package io.confluent.catalog;

import com.google.inject.Injector;

import io.confluent.catalog.hook.SchemaAtlasHook;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.atlas.repository.graphdb.AtlasGraph;
import org.apache.atlas.repository.graphdb.janus.AtlasJanusGraph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphVertex;
import org.janusgraph.core.PropertyKey;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.janusgraph.core.schema.Parameter;
import org.janusgraph.core.schema.SchemaAction;
import org.janusgraph.core.schema.SchemaStatus;
import org.janusgraph.graphdb.database.management.ManagementSystem;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class DataCatalogGraphTest extends DataCatalogTest {

  private JanusGraph janusGraph;

  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
    // The hook is read from the schema registry properties under "hook", and the cast fails with
    // ClassCastException if it is not a SchemaAtlasHook.
    SchemaAtlasHook hook =
        (SchemaAtlasHook) this.restApp.schemaRegistry().properties().get("hook");
    Injector injector = hook.getInjector();
    AtlasJanusGraph atlasGraph = (AtlasJanusGraph) (injector.getInstance(AtlasGraph.class));
    this.janusGraph = (atlasGraph.getGraph());
  }

  @Test
  @Ignore
  public void shouldUpdateIndexFieldsAfterIndexModification()
      throws InterruptedException, ExecutionException {
    // The time-based suffix keeps key, label and index names distinct across runs against the same
    // graph, because JanusGraph schema names must be unique.
    String uniqueSuffix = "_s" + System.currentTimeMillis();
    String key1 = "testKey1" + uniqueSuffix;
    String key2 = "testKey2" + uniqueSuffix;
    String key3 = "testKey3" + uniqueSuffix;
    String vertexL = "testVertexLabel" + uniqueSuffix;
    String indexName = "testIndex" + uniqueSuffix;

    // Keys and label are committed in their own management transaction first, so the index builder
    // below can look them up by name.
    JanusGraphManagement mgmt = this.janusGraph.openManagement();
    mgmt.makePropertyKey(key1).dataType(Long.class).make();
    mgmt.makePropertyKey(key2).dataType(Long.class).make();
    mgmt.makeVertexLabel(vertexL).make();
    mgmt.commit();

    mgmt = janusGraph.openManagement();
    // "search" names the index backend; indexOnly limits the index to vertices with this label.
    mgmt.buildIndex(indexName, Vertex.class)
        .indexOnly(mgmt.getVertexLabel(vertexL))
        .addKey(mgmt.getPropertyKey(key1))
        .addKey(mgmt.getPropertyKey(key2))
        .buildMixedIndex("search");
    mgmt.commit();
    // With no status given, this waits for the index to become REGISTERED, the state ENABLE_INDEX
    // needs.
    ManagementSystem.awaitGraphIndexStatus(
        this.janusGraph, indexName).call();
    mgmt = janusGraph.openManagement();
    mgmt.updateIndex(
        mgmt.getGraphIndex(indexName),
        SchemaAction.ENABLE_INDEX
    ).get();
    mgmt.commit();

    JanusGraphVertex vertex = janusGraph.addVertex(vertexL);
    vertex.property(key1, 111L);
    vertex.property(key2, 222L);
    janusGraph.tx().commit();
    // give the mixed index time to pick up the values before querying
    Thread.sleep(1500);
    List<Vertex> result = janusGraph.traversal().V().hasLabel(vertexL).has(key1, 111L).toList();

    // Exactly one match is expected because the suffixed label is new to this run.
    Assert.assertEquals(1L, result.size());

    mgmt = janusGraph.openManagement();
    PropertyKey testKey3 = mgmt.makePropertyKey(key3).dataType(Long.class).make();
    // The new key is added to the existing mixed index, so it must reach REGISTERED or ENABLED
    // before the reindex.
    mgmt.addIndexKey(mgmt.getGraphIndex(indexName), testKey3, new Parameter[0]);
    mgmt.commit();
    ManagementSystem.awaitGraphIndexStatus(janusGraph, indexName)
        .status(SchemaStatus.REGISTERED, SchemaStatus.ENABLED)
        .call();
    mgmt = janusGraph.openManagement();
    // REINDEX rebuilds index entries so that they cover the added key.
    mgmt.updateIndex(mgmt.getGraphIndex(indexName), SchemaAction.REINDEX).get();
    mgmt.commit();

    vertex = janusGraph.addVertex(vertexL);
    vertex.property(key1, 1L);
    vertex.property(key2, 2L);
    vertex.property(key3, 3L);
    janusGraph.tx().commit();

    // Only key3 is queried, so this passes only if the added key is usable in queries.
    Assert.assertTrue(janusGraph.traversal().V().hasLabel(vertexL).has(key3, 3L).hasNext());
  }
}
